/*
 * Makes an AutoCompleteTextView show its whole suggestion list while it is empty, both when tapped
 * and when it gains focus with the input method active. One instance serves as both listeners and
 * must only be attached to AutoCompleteTextView views, since both callbacks cast to that type.
 */
package com.norsato.station.gtg.ui.format;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public final class DropDownListener implements View.OnClickListener,
		View.OnFocusChangeListener {
	private InputMethodManager inputMethodManager;

	public DropDownListener(Context context) {
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public final void onClick(View v) {
		AutoCompleteTextView tv = (AutoCompleteTextView) v;
		// The tag marks the first click: only then is preset text cleared, so later clicks keep
		// what the user typed.
		if (v.getTag() == null) {
			tv.setText(null);
			v.setTag(Boolean.valueOf(false));
		}
		if (tv.getText().toString().length() == 0) {
			tv.showDropDown();
		}
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		AutoCompleteTextView tv = (AutoCompleteTextView) v;
		if (hasFocus && inputMethodManager.isActive(v)
				&& TextUtils.isEmpty(tv.getText().toString())) {
			tv.showDropDown();
		}
	}
}
