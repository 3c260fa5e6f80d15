/*
 * Subclasses get a fresh BackEnd before each test, along with a set-up Unity activity and a
 * PulseExposer holding its context; after each test the server is stopped. The library keeps its
 * state in static fields, so attach resets them, by reflection and by direct assignment, before
 * anything else is built. Helpers read the stored preferences, search the Robolectric log, parse
 * JSON bodies and poll a condition.
 */
package com.torviria.pulseandroid;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Joins the library as the game does: a Unity activity, and PulseExposer attached to it, sending to
 * a BackEnd. The services keep static state; it is set back before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    public static class UnityPlayerActivity extends Activity {
    }

    public static class AdActivity extends Activity {
    }

    protected BackEnd backEnd;
    protected ActivityController<UnityPlayerActivity> unity;
    protected PulseExposer pulse;

    @Before
    public void attach() throws Exception {
        // Every public field of LifecycleObserver is replaced with a new ObservableAction, so
        // listeners added by earlier tests' PulseExposers no longer fire. set with null works only
        // because those fields are static.
        for (Field event : LifecycleObserver.class.getFields()) {
            event.set(null, new ObservableAction<Activity>());
        }
        // The queue and the retry cache are private static lists, so they are emptied in place
        // through reflection.
        clear(QueueService.class, "queue");
        clear(RetryService.class, "cache");
        Metadata.value = null;
        // Fixed batch size, timer and endpoint type, so no test inherits values that another test
        // set through PulseExposer.
        QueueService.batchSize = 3;
        QueueService.timerThreshold = 15;
        URLService.endpointType = 0;
        PlaytimeService.isPlayerAfk = false;
        Logger.setLogsEnabled(true);
        Logger.setErrorSuppress(false);

        // The BackEnd is created before the activity and PulseExposer, so its address properties
        // are already set when they start.
        backEnd = new BackEnd();
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        pulse = new PulseExposer();
        pulse._SetContext(unity.get());
    }

    private static void clear(Class<?> service, String listName) throws Exception {
        Field list = service.getDeclaredField(listName);
        list.setAccessible(true);
        ((List<?>) list.get(null)).clear();
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    protected SharedPreferences prefs() {
        // Reads the same preferences file the library writes, e.g. pulse.appId.
        return unity.get().getSharedPreferences("pulse.localStoragePrefs", Context.MODE_PRIVATE);
    }

    protected static boolean logged(String message) {
        // Matches whole messages exactly, at any log level, under the tag [PulseNative].
        return ShadowLog.getLogsForTag("[PulseNative]").stream().anyMatch(item -> item.msg.equals(message));
    }

    protected static JsonNode json(String body) throws IOException {
        return new ObjectMapper().readTree(body);
    }

    /** Waits up to 15 seconds for the condition. */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s; with 50 ms sleeps the condition is checked about 300 times. A
        // condition that is already true returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not met within 15 s");
            }
            Thread.sleep(50);
        }
    }
}
