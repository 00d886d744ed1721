/*
 * Checks PlusBridge against Robolectric's package manager. restoreGlobalProducts tells the
 * listener whether the companion app is installed. Only when it is does it broadcast a SYNC intent
 * to that package carrying this app's name and the product list. onProductsMetadataReceived is
 * expected to hand the metadata string to the listener. setUp runs Main.init and PlusBridge.init
 * with a listener that records every call.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlusBridgeTest {

    private final List<String> heard = new ArrayList<>();
    private final PlusCallbackListener listener = new PlusCallbackListener() {
        public void OnProductsMetadataReceived(String metadata) { heard.add("metadata " + metadata); }
        public void IsGBPlusInstalled(boolean installed) { heard.add("installed " + installed); }
    };

    @Before
    public void setUp() {
        Main.init(Robolectric.buildActivity(Activity.class).setup().get());
        PlusBridge.init(listener);
    }

    /**
     * Only SYNC broadcasts count; anything else the application sent is ignored.
     */
    private static List<Intent> syncBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.prirovik.action.SYNC".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void withoutTheCompanionAppNothingIsSent() {
        // No companion package is registered, so the listener hears installed false and nothing is
        // broadcast.
        PlusBridge.restoreGlobalProducts("{\"products\":[\"vip\"]}");

        assertEquals(List.of("installed false"), heard);
        assertTrue(syncBroadcasts().isEmpty());
    }

    @Test
    public void installedCompanionAppIsAskedToSyncTheProducts() {
        TestSupport.addActivity("com.prirovik.plus", TestSupport.launcherFilter());
        // The companion app is added after Main.init, so the installed list has to be refreshed
        // before PlusBridge can see it.
        Utility.refreshInstalledAppsList();

        PlusBridge.restoreGlobalProducts("{\"products\":[\"vip\",\"no_ads\"]}");
        PlusBridge.restoreGlobalProducts("not json");
        // The listener receives the metadata string unchanged; the product array doesn't reach it.
        PlusBridge.onProductsMetadataReceived("{\"vip\":true}", new String[] {"vip"});

        assertEquals(List.of("installed true", "installed true", "metadata {\"vip\":true}"), heard);
        List<Intent> sent = syncBroadcasts();
        // One broadcast per restoreGlobalProducts call, including the call with unreadable JSON.
        assertEquals(2, sent.size());
        Intent sync = sent.get(0);
        assertEquals("com.prirovik.plus", sync.getComponent().getPackageName());
        assertEquals("com.prirovik.bheemkart", sync.getStringExtra("client_name"));
        assertArrayEquals(new String[] {"vip", "no_ads"}, sync.getStringArrayExtra("products"));
        // Products that can't be read are sent as an empty list.
        assertArrayEquals(new String[0], sent.get(1).getStringArrayExtra("products"));
    }
}
