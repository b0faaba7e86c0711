/*
 * Checks that PluginHostForeground, attached after an activity has already started, counts the
 * foreground only from activities it saw start. Stopping the pre-attach activity therefore keeps
 * the session, while stopping the last tracked one ends it and fires the background callback once.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PluginHostForegroundTest {
    /** Attached after the host's first activity started, as on a scanned build. */
    @Test
    public void stopOfAnActivityStartedBeforeAttachKeepsTheSession() {
        var before = Robolectric.buildActivity(Activity.class).create().start();
        var backgrounds = new AtomicInteger();
        // The second callback counts background events; the first is left empty.
        var foreground = new PluginHostForeground(() -> { }, backgrounds::incrementAndGet);
        foreground.attach(RuntimeEnvironment.getApplication());
        var next = Robolectric.buildActivity(Activity.class).create().start();
        // This activity started before attach, so its stop must not drop the tracked count below
        // zero or end the session.
        before.stop();
        assertNotNull(foreground.current());
        next.stop();
        assertNull(foreground.current());
        // Exactly one background event is expected, so the early stop fired none.
        assertEquals(1, backgrounds.get());
    }
}
