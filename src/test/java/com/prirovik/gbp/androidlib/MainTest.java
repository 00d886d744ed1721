/*
 * Checks Main's hold on the activity and its fan-out of activity callbacks under Robolectric. One
 * test checks that init keeps the activity and its application context and loads the launcher apps
 * that Utility reports as installed. It also checks that isUiThread and runOnUiThread tell the
 * test thread from a worker. The other test registers a listener that consumes keys and one that
 * doesn't, and checks the exact order of calls. Listeners are registered through static calls, so
 * tearDown unregisters both to keep them out of later tests.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    private final RecordingListener first = new RecordingListener("first", true);
    private final RecordingListener second = new RecordingListener("second", false);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Main.unregisterActivityCallbackListener(first);
        Main.unregisterActivityCallbackListener(second);
    }

    @Test
    public void initKeepsActivityUiThreadAndLauncherApps() throws Exception {
        // The other app is registered before init, which reads the installed list then.
        // UtilityTest shows that apps added later stay unknown until refreshInstalledAppsList
        // runs.
        TestSupport.addActivity("com.example.other", TestSupport.launcherFilter());
        Main.init(activity);

        assertSame(activity, Main.getActivity());
        assertSame(activity.getApplicationContext(), Main.getContext());
        assertTrue(Utility.isAppInstalled("com.example.other"));
        // The test thread counts as the UI thread; a freshly started thread must not.
        assertTrue(Main.isUiThread());
        AtomicBoolean onWorker = new AtomicBoolean(true);
        Thread worker = new Thread(() -> onWorker.set(Main.isUiThread()));
        worker.start();
        worker.join();
        assertFalse(onWorker.get());
        AtomicBoolean ran = new AtomicBoolean();
        // No looper is idled before the check, so on the UI thread the runnable must run before
        // runOnUiThread returns.
        Main.runOnUiThread(() -> ran.set(true));
        assertTrue(ran.get());
    }

    @Test
    public void callbacksReachEveryListenerAndKeysStopAtTheFirstConsumer() {
        Main.init(activity);
        Main.registerActivityCallbackListener(first);
        Main.registerActivityCallbackListener(second);

        Main.onPause();
        Main.onResume();
        Main.onBackPressed();
        Main.onDestroy();
        // Every lifecycle callback reaches both listeners, in registration order.
        assertEquals(List.of("first pause", "second pause", "first resume", "second resume",
                "first back", "second back", "first destroy", "second destroy"), calls);

        calls.clear();
        // first returns true, so each key stops there: second never sees it, and Main reports it
        // consumed.
        assertTrue(Main.onKeyUp(4));
        assertTrue(Main.onKeyDown(4));
        assertEquals(List.of("first up 4", "first down 4"), calls);

        Main.unregisterActivityCallbackListener(first);
        calls.clear();
        Main.onPause();
        // Only second is left, and it returns false, so the key reaches it and Main returns false;
        // GameActivity would then fall through to super.
        assertFalse(Main.onKeyUp(24));
        assertEquals(List.of("second pause", "second up 24"), calls);
    }

    /**
     * Inner, not static, so it can append "name event" to the test's calls list; both key methods
     * return consumes.
     */
    private class RecordingListener implements ActivityCallbackListener {
        private final String name;
        private final boolean consumes;

        RecordingListener(String name, boolean consumes) {
            this.name = name;
            this.consumes = consumes;
        }

        public void onPause() { calls.add(name + " pause"); }
        public void onResume() { calls.add(name + " resume"); }
        public void onDestroy() { calls.add(name + " destroy"); }
        public void onBackPressed() { calls.add(name + " back"); }
        public boolean onKeyUp(int keyCode) { calls.add(name + " up " + keyCode); return consumes; }
        public boolean onKeyDown(int keyCode) { calls.add(name + " down " + keyCode); return consumes; }
    }
}
