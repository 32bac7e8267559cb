/*
 * Runs a full start from the launcher activity to the main screen under Robolectric and checks tab
 * switching. The intent the launcher starts is used to build BillMainActivity. Its bill layout
 * must be visible until the settings tab is clicked; the click hides it, shows the settings layout
 * and marks the tab selected.
 */
package com.quavatra.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.quavatra.base.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillMainActivityTest {

    @Test
    public void launcherShowsMainScreenWithTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this stored agreement the launcher stays on its privacy panel and starts
        // nothing, so getNextStartedActivity below would return null.
        PrefUtils.putString("agreement", "success");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(BillMainActivity.class, main).setup().get();
        // The activity must have registered itself in the static instance field during setup.
        assertSame(activity, BillMainActivity.instance);

        View bills = activity.findViewById(R.id.layoutBill);
        View settings = activity.findViewById(R.id.layoutSettings);
        assertEquals(View.VISIBLE, bills.getVisibility());
        activity.findViewById(R.id.tabSettings).performClick();
        assertEquals(View.GONE, bills.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertTrue(activity.findViewById(R.id.tabSettings).isSelected());
    }
}
