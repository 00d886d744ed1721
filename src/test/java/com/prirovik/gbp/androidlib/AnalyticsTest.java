/*
 * Checks under Robolectric that events logged through AnalyticsManager come out as
 * FirebaseAnalytics log lines. It logs plain, parameterised, timed and ad-impression events plus
 * one malformed call, then reads Robolectric's captured log by tag. It expects exactly four
 * logEvent lines in call order and no config error from AnalyticsManager.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prirovik.analytics.AnalyticsManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Collects the message text of every entry Robolectric captured under the tag, in the order
     * written.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void eventsReachTheFirebaseDelegate() {
        // Main.init comes first, so the library has an activity and context before analytics
        // starts.
        Main.init(Robolectric.buildActivity(Activity.class).setup().get());
        AnalyticsManager.init();
        AnalyticsManager analytics = AnalyticsManager.getInstance();

        analytics.logEvent("game_start");
        analytics.logEvent("level_up", new String[] {"level", "3"});
        analytics.logTimedEvent("race", new String[] {"track", "jungle"});
        analytics.endTimedEvent("race");
        analytics.logAdImpressionEvent("admob", "network", "banner", "home", 0.25, "USD");
        // An odd list of name/value params is not sent.
        analytics.logEvent("broken", new String[] {"level"});

        assertTrue(logged("AnalyticsManager").stream().noneMatch(line -> line.startsWith("Config Error")));
        List<String> events = logged("FirebaseAnalytics").stream()
                .filter(line -> line.startsWith("logEvent")).collect(Collectors.toList());
        // Four lines: game_start, level_up, the timed race start, and the impression.
        // endTimedEvent and the odd-parameter call add none.
        assertEquals(4, events.size());
        assertEquals("logEvent game_start", events.get(0));
        assertEquals("logEvent level_up level=3", events.get(1));
        assertEquals("logEvent race track=jungle", events.get(2));
        // The impression becomes an ad_impression event whose six params carry the call's
        // arguments, with 0.25 written as value=0.25.
        String impression = events.get(3);
        assertTrue(impression, impression.startsWith("logEvent ad_impression "));
        // Params are matched by containment, each preceded by a space, so their order within the
        // line is left free.
        for (String param : new String[] {"ad_platform=admob", "ad_source=network", "ad_format=banner",
                "ad_unit_name=home", "value=0.25", "currency=USD"}) {
            assertTrue(impression, impression.contains(" " + param));
        }
    }
}
