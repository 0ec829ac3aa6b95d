/*
 * Watches an order-edit text field and clears the activity's selectedHistory after every edit, so
 * a history entry picked earlier no longer applies once the user types; the other two callbacks do
 * nothing.
 */
package com.norsato.station.gtg.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class OrderEditTextWatcher implements TextWatcher {
    final AbstractOrderEditActivity activity;

    OrderEditTextWatcher(AbstractOrderEditActivity activity) {
        super();
        this.activity = activity;
    }

    public final void afterTextChanged(Editable editable) {
        activity.selectedHistory = null;
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
