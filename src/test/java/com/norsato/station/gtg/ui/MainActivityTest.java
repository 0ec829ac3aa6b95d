/*
 * Checks MainActivity as a host. The index extra names the page class it starts, and the object
 * extra is handed on to that page, here filling the order search's ID card field. A later intent
 * delivered through onNewIntent to a live instance starts its page again.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.norsato.station.gtg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void hostOpensThePageAndHandsItTheObject() {
        // index is the simple class name of the page to open; object is the value the page
        // receives.
        Intent open = new Intent().putExtra("index", "OrderSearchActivity").putExtra("object", "440101199001011234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderSearchActivity.class.getName(), page.getComponent().getClassName());
        OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class, page).setup().get();
        assertEquals("440101199001011234",
                ((AutoCompleteTextView) search.findViewById(R.id.txtIdCard)).getText().toString());

        // CLEAR_TOP|SINGLE_TOP callers land in onNewIntent and get their page again
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent delivers the second intent to the already running instance instead of building
        // a new one.
        controller.newIntent(new Intent().putExtra("index", "StationActivity"));
        assertEquals(StationActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
