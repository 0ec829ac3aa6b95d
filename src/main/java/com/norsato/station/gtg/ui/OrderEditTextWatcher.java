package com.norsato.station.gtg.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class OrderEditTextWatcher implements TextWatcher {
    final AbstractOrderEditActivity activity;

    OrderEditTextWatcher(AbstractOrderEditActivity w) {
        super();
        activity = w;
    }

    public final void afterTextChanged(Editable editable) {
        activity.selectedHistory = null;
    }

    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

}
