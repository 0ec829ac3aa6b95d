package com.norsato.station.gtg.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.norsato.station.gtg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void hostOpensThePageAndHandsItTheObject() {
        Intent open = new Intent().putExtra("index", "OrderSearchActivity").putExtra("object", "440101199001011234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderSearchActivity.class.getName(), page.getComponent().getClassName());
        OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class, page).setup().get();
        assertEquals("440101199001011234",
                ((AutoCompleteTextView) search.findViewById(R.id.txtIdCard)).getText().toString());

        // CLEAR_TOP|SINGLE_TOP callers land in onNewIntent and get their page again
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("index", "StationActivity"));
        assertEquals(StationActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadCountFollowsTheBroadcast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button spread = (Button) main.getWindow().getDecorView().findViewWithTag("SpreadActivity");
        main.sendBroadcast(new Intent("gtg.update_spread_count").putExtra("object", 2));
        main.sendBroadcast(new Intent("gtg.update_spread_count").putExtra("object", -1));
        ShadowLooper.idleMainLooper();
        assertTrue(spread.getText().toString().endsWith("(1)"));
    }
}
