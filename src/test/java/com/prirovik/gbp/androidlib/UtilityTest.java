/*
 * Checks Utility's helpers under Robolectric, with a fresh Main.init before each test. It covers
 * stored values surviving a new activity, bitmap download and its failure cases, the package name,
 * toasts and sleepThread. It also covers the cached list of installed non-system launcher apps,
 * and openURL's choice between the store app and the system for a link.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Before
    public void setUp() {
        Main.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void savedDataOutlivesTheActivity() {
        // The value still reads back after a second init with a new activity. An unknown key
        // returns the caller's default.
        Utility.saveData("player", "Bheem");
        Main.init(Robolectric.buildActivity(Activity.class).setup().get());

        assertEquals("Bheem", Utility.readData("player", null));
        assertEquals("none", Utility.readData("unknown", "none"));
    }

    @Test
    public void bitmapFromUrlIsDecodedOrNullOnFailure() throws Exception {
        HttpServer server = TestSupport.serve(TestSupport.png(0xFF00AA00));
        try {
            // The served 8×8 single-colour PNG decodes to an 8-pixel-wide bitmap whose pixels keep
            // that colour.
            Bitmap bitmap = Utility.getBitmapFromUrl(TestSupport.url(server, "/icon.png"));
            assertEquals(8, bitmap.getWidth());
            assertEquals(0xFF00AA00, bitmap.getPixel(3, 3));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the same URL fails to connect. getBitmapFromUrl returns
        // null instead of throwing, and so does a string that isn't a URL.
        assertNull(Utility.getBitmapFromUrl(TestSupport.url(server, "/icon.png")));
        assertNull(Utility.getBitmapFromUrl("not a url"));
    }

    @Test
    public void packageNameToastAndSleep() {
        assertEquals("com.prirovik.bheemkart", Utility.getPackageName());

        Utility.showToast("Saved", Utility.ToastType.LONG);
        // The toast text comes out with one space before the message.
        assertEquals(" Saved", ShadowToast.getTextOfLatestToast());
        // ToastType.LONG maps to Toast.LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        long start = System.nanoTime();
        // A negative time must return without throwing. Then 30 ms must pass, so at least
        // 30,000,000 ns elapse in total.
        Utility.sleepThread(-1);
        Utility.sleepThread(30);
        assertTrue(System.nanoTime() - start >= 30_000_000L);
    }

    @Test
    public void installedAppsAreCachedAndSystemAppsLeftOut() {
        TestSupport.addActivity("com.example.racer", TestSupport.launcherFilter());
        // A package flagged FLAG_SYSTEM that also has a launcher activity, to show that the flag
        // alone keeps it out of the installed list.
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.preinstalled";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(system);
        TestSupport.addActivity(system.packageName, TestSupport.launcherFilter());
        // racer was added after Main.init, so the cached list lacks it until it is refreshed.
        assertFalse(Utility.isAppInstalled("com.example.racer"));

        Utility.refreshInstalledAppsList();

        assertTrue(Utility.isAppInstalled("com.example.racer"));
        assertFalse(Utility.isAppInstalled("com.example.preinstalled"));
    }

    @Test
    public void marketLinkOpensTheStoreAppAndOtherLinksAreLeftToTheSystem() {
        // A store activity answering VIEW for the market scheme.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        ComponentName store = TestSupport.addActivity("com.android.vending", market);

        // A market link is expected to start an explicit intent for that store activity, with the
        // link as data and FLAG_ACTIVITY_NEW_TASK set.
        Utility.openURL("market://details?id=com.prirovik.plus");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(store, started.getComponent());
        assertEquals("market://details?id=com.prirovik.plus", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any other scheme gets an implicit VIEW intent with no component, left for the system to
        // resolve.
        Utility.openURL("https://example.com/");
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }
}
