/*
 * Orders StationSpread objects with the latest expire time first; a null expire time throws.
 */
package com.norsato.system;

import java.util.Comparator;

/** 按过期时间倒序 */
final class SpreadTimeComparator implements Comparator {
	public final int compare(Object s1, Object s2) {
		final StationSpread n1 = (StationSpread) s1;
		final StationSpread n2 = (StationSpread) s2;
		return n2.getExpireTime().compareTo(n1.getExpireTime());
	}
}
