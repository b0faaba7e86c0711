package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    static final String HOST = "com.xingin.xhs";

    /** Gives the package manager a launchable host, as an installed host would be. */
    static void installHost() {
        var host = new ComponentName(HOST, HOST + ".index.v2.IndexActivityV2");
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(host);
        var filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(host, filter);
    }

    private SetupActivity activity;

    private LinearLayout open() {
        activity = Robolectric.setupActivity(SetupActivity.class);
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsNameAndMissingHost() {
        LinearLayout root = open();
        assertEquals("小红猫", ((TextView) root.getChildAt(0)).getText().toString());
        assertTrue(((TextView) root.getChildAt(1)).getText().toString().contains("找不到"));
        assertEquals(2, root.getChildCount());
    }

    @Test
    public void foundHostOffersToOpenIt() {
        installHost();
        LinearLayout root = open();
        assertTrue(((TextView) root.getChildAt(1)).getText().toString().startsWith("已找到小红书"));
        Button button = (Button) root.getChildAt(2);
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOST, started.getComponent().getPackageName());
    }
}
