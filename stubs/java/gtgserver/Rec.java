// Stand-in for the app's back-end server: one reply struct (type name as the app registers it,
// then typed columns in order), turned into tern values by Wire.
package gtgserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Rec {
	/** Column kinds: S string, I int, D date, F double, B bytes, R struct, A array. */
	final String type;
	final List<String> names = new ArrayList<>();
	final List<Character> kinds = new ArrayList<>();
	final List<Object> values = new ArrayList<>();

	Rec(String type) {
		this.type = type;
	}

	private Rec put(String name, char kind, Object value) {
		names.add(name);
		kinds.add(kind);
		values.add(value);
		return this;
	}

	Rec s(String name, String v) {
		return put(name, 'S', v);
	}

	Rec i(String name, int v) {
		return put(name, 'I', v);
	}

	/** A booking coach's pickup minutes (advance_minutes, take_ticket_minutes), from its route. */
	Rec bookMinutes(java.util.Map<String, Object> route) {
		if (!"BookCoach".equals(type))
			return this;
		return i("advance_minutes", ((Number) route.get("advance_minutes")).intValue())
				.i("take_ticket_minutes", ((Number) route.get("take_ticket_minutes")).intValue());
	}

	Rec d(String name, Date v) {
		return put(name, 'D', v);
	}

	Rec f(String name, Double v) {
		return put(name, 'F', v);
	}

	Rec b(String name, byte[] v) {
		return put(name, 'B', v);
	}

	Rec r(String name, Rec v) {
		return put(name, 'R', v);
	}

	Rec a(String name, List<?> v) {
		return put(name, 'A', v);
	}

	Object get(String name) {
		int i = names.indexOf(name);
		return i < 0 ? null : values.get(i);
	}
}
