/*
 * Drives CrashHandler, CrashFrequencyCheck and CrashCounterStore against the Robolectric
 * application. Before each test it installs a security manager that turns System.exit into a
 * SecurityException and records the status. A main-thread crash must start BelveRaActivity with
 * settings from the app's manifest metadata and exit with status 10. A crash on another thread
 * must start nothing and not exit, yet still leave a session start time stored. The frequency
 * check must allow ten crashes, refuse the eleventh, and reset once the last update is more than a
 * minute old.
 */
package belvera.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** An app screen whose code throws. */
    public static class CrashingActivity extends Activity {
        /**
         * Returns the exception rather than throwing it, so the test can hand it straight to
         * uncaughtException.
         */
        static RuntimeException crash() {
            return new IllegalStateException("screen broke");
        }
    }

    /** Blocks System.exit and records its status. */
    private static class ExitBlocker extends SecurityManager {
        Integer status;

        @Override
        public void checkExit(final int status) {
            this.status = status;
            throw new SecurityException("exit blocked");
        }

        /**
         * Left empty so every other permission check passes; only exit is blocked.
         */
        @Override
        public void checkPermission(final Permission perm) {
        }
    }

    private Application app;
    private SecurityManager previousManager;
    private ExitBlocker exits;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved so that tearDown can restore whatever manager was in place before.
        previousManager = System.getSecurityManager();
        exits = new ExitBlocker();
        System.setSecurityManager(exits);
    }

    @After
    public void tearDown() {
        System.setSecurityManager(previousManager);
    }

    @Test
    public void mainThreadActivityCrashOpensCrashScreenAndEndsProcess() {
        final Bundle meta = new Bundle();
        meta.putString("belvera.title", "Sorry");
        meta.putInt("belvera.titleColor", Color.RED);
        meta.putInt("belvera.icon", android.R.drawable.ic_delete);
        // Puts the metadata into Robolectric's package info for this app, so the handler's lookup
        // of the belvera keys sees these values.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData = meta;

        new CrashHandler(app, (t, e) -> { }).uncaughtException(Thread.currentThread(), CrashingActivity.crash());

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BelveRaActivity.class.getName(), started.getComponent().getClassName());
        final Bundle settings = started.getBundleExtra(BelveRaActivity.EXTRA_SETTINGS);
        assertEquals("Sorry", settings.getString(BelveRaActivity.KEY_TITLE));
        assertEquals(Color.RED, settings.getInt(BelveRaActivity.KEY_TITLE_COLOR));
        // The background colour was not in the metadata, so white is the value the handler
        // supplies without it.
        assertEquals(Color.WHITE, settings.getInt(BelveRaActivity.KEY_BACKGROUND_COLOR));
        assertEquals(android.R.drawable.ic_delete, settings.getInt(BelveRaActivity.KEY_ICON));
        // ExitBlocker records the status before it throws, so the status is there even though the
        // process never exits.
        assertEquals(Integer.valueOf(10), exits.status);
    }

    @Test
    public void backgroundCrashIsCountedWithoutEndingProcess() throws Exception {
        final CrashHandler handler = new CrashHandler(app, (t, e) -> { });
        final Thread worker = new Thread(
            () -> handler.uncaughtException(Thread.currentThread(), new RuntimeException("worker broke")),
            "worker");
        worker.start();
        // join makes the assertions wait until the handler has finished on the worker thread.
        worker.join();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(exits.status);
        assertTrue(new CrashCounterStore(app).getSessionStartTime() > 0);
    }

    @Test
    public void crashBurstEndsOverLimitAndQuietMinuteStartsAfresh() {
        // Each new CrashFrequencyCheck reads and updates the same stored counter, so these ten
        // calls add up and the next check is over the limit.
        for (int crash = 1; crash <= 10; crash++) {
            assertTrue("crash " + crash, new CrashFrequencyCheck(app).isUnderLimit());
        }
        assertFalse(new CrashFrequencyCheck(app).isUnderLimit());

        final CrashCounterStore store = new CrashCounterStore(app);
        // Moves the last update back 61 seconds, just past a one-minute window, to act as a quiet
        // period.
        store.putLastUpdateTime(store.getLastUpdateTime() - 61_000L, true);
        assertTrue(new CrashFrequencyCheck(app).isUnderLimit());
        // Right after the first check following the gap, the stored count reads 0, and the next
        // check is again under the limit.
        assertEquals(0, store.getCrashCount());
        assertTrue(new CrashFrequencyCheck(app).isUnderLimit());
    }
}
