/*
 * Each test drives PulseExposer straight after attach, without _Initialize, and checks what
 * reaches the BackEnd, the preferences or the log. Sends arrive from another thread, so they are
 * checked by waiting for a matching body on the server side. Absences are checked after a short
 * sleep, or at a point the test has already reached.
 */
package com.torviria.pulseandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

/**
 * PulseExposer calls that start no service, so no timer of another test runs beside them.
 */
public class PulseExposerTest extends GameTest {

    @Test
    public void lifecycleEventsOfEveryActivityReachPulseExposer() {
        // Pausing Unity and then setting up an ad activity shows that callbacks reach the library
        // for an activity it was never handed.
        unity.pause();
        Robolectric.buildActivity(AdActivity.class).setup();

        assertTrue(logged("OSCallback Unity Paused."));
        assertTrue(logged("OSCallback Ad Created."));
        assertTrue(logged("OSCallback Ad Resumed."));
    }

    @Test
    public void everyPayloadCarriesTheMetadataSetBeforeIt() throws Exception {
        // The immediate pulse must keep "first", even though "second" is set before its request
        // may reach the server.
        pulse._SetMetadata("first");
        pulse._ImmediatePulse("immediate");
        pulse._SetMetadata("second");
        pulse._EnqueuePulse("queued", false);
        // No service was started, so this pause flush is the only thing that posts the queued
        // pulse.
        pulse._OnUnityPause();

        assertEquals("first", json(backEnd.await("/android/unsafePulse", "immediate", 1)).get("metadata").asText());
        assertEquals("second", json(backEnd.await("/android/unsafePulse", "queued", 1)).get("metadata").asText());
    }

    @Test
    public void anImmediatePulseIsPostedAlone() throws Exception {
        pulse._ImmediatePulse("now");

        // The path ends with /gateway/android/unsafePulse because endpoint type 0 from attach
        // picks the gateway. data holds the one pulse as a string: ["now"].
        JsonNode payload = json(backEnd.await("/gateway/android/unsafePulse", "", 1));
        assertEquals("[\"now\"]", payload.get("data").toString());
        assertTrue(payload.get("dataTimestamp").asLong() > 0);
    }

    @Test
    public void mmpInformationIsPostedAsItIs() throws Exception {
        String information = "{\"adid\":\"adid-1\"}";
        pulse._MMPInformationPulse(information);

        // The body equals the string given, as text, with no JSON wrapper around it.
        assertEquals(information, backEnd.await("/adjustInformation", "", 1));
    }

    @Test
    public void pauseAndLostFocusFlushTheQueueAndTheRetryCache() throws Exception {
        pulse._EnqueuePulse("one", false);
        pulse._EnqueuePulse("two", false);
        pulse._OnUnityPause();
        // Both pulses go out in one request, in the order they were enqueued.
        assertEquals("[\"one\",\"two\"]", json(backEnd.await("/android/unsafePulse", "", 1)).get("data").toString());

        pulse._EnqueuePulse("three", false);
        pulse._OnUnityLostFocus();
        // n = 2 is the second unsafePulse request overall; it holds only the pulse queued after
        // the first flush.
        assertEquals("[\"three\"]", json(backEnd.await("/android/unsafePulse", "", 2)).get("data").toString());

        // From here the server refuses with 500, so the immediate pulse ends up in the retry
        // cache.
        backEnd.status = 500;
        pulse._ImmediatePulse("refused");
        eventually(() -> {
            // The pause is repeated on every poll, so that one runs after the refused answer has
            // come back on the library's thread.
            pulse._OnUnityPause();
            // Set.of() is the default when the key is absent.
            Set<String> stored = prefs().getStringSet("pulse.failedPayloads", Set.of());
            return stored.stream().anyMatch(payload -> payload.contains("refused"));
        });

        // These three calls are checked only by their log lines.
        pulse._OnUnityResume();
        pulse._OnUnityQuit();
        pulse._OnUnityGainFocus();
        assertTrue(logged("UnityCallback resume."));
        assertTrue(logged("UnityCallback quit."));
        assertTrue(logged("UnityCallback gain focus."));
    }

    @Test
    public void identitySettingsAreStored() {
        pulse._SetAppIdentifier("app.id");
        pulse._SetDeviceId("device.id");
        pulse._SetUserExistBeforeSDK(true);

        assertEquals("app.id", prefs().getString("pulse.appId", null));
        assertEquals("device.id", prefs().getString("pulse.deviceId", null));
        // The flag is stored as the string "true", not as a boolean preference.
        assertEquals("true", prefs().getString("pulse.userExistBeforeSdk", null));
    }

    @Test
    public void theEndpointTypeChoosesTheAddress() throws Exception {
        pulse._SetEndpointType(1);
        pulse._ImmediatePulse("to balancer");
        backEnd.await("/balancer/android/unsafePulse", "to balancer", 1);

        // 7 matches no type and falls back to the gateway, the same address as 0.
        pulse._SetEndpointType(7);
        pulse._ImmediatePulse("unknown type");
        backEnd.await("/gateway/android/unsafePulse", "unknown type", 1);

        pulse._SetEndpointType(0);
        pulse._ImmediatePulse("to gateway");
        backEnd.await("/gateway/android/unsafePulse", "to gateway", 1);
    }

    @Test
    public void debugAndErrorLinesSwitchIndependently() throws Exception {
        // 500 makes each immediate pulse fail and write one error line.
        backEnd.status = 500;
        // _DisableLogs silences debug lines such as the metadata message but, as the count of 1
        // shows, not error lines.
        pulse._DisableLogs();
        pulse._SetMetadata("quiet");
        pulse._ImmediatePulse("refused while quiet");
        eventually(() -> errorLines() == 1);
        assertFalse(logged("Meta data is set to: quiet"));

        pulse._EnableLogs();
        // With logs enabled and errors suppressed, the metadata line appears while the error count
        // stays at the 1 from before.
        pulse._SuppressErrors();
        pulse._SetMetadata("loud");
        pulse._ImmediatePulse("refused while suppressed");
        backEnd.await("/android/unsafePulse", "suppressed", 1);
        // The refused answer is handled after the request is recorded, so half a second passes
        // before the error count is read.
        Thread.sleep(500);
        assertTrue(logged("Meta data is set to: loud"));
        assertEquals(1, errorLines());
    }

    private static long errorLines() {
        // Counts ERROR-level entries under [PulseNative] across the whole test.
        return ShadowLog.getLogsForTag("[PulseNative]").stream().filter(item -> item.type == Log.ERROR).count();
    }

    @Test
    public void theDeviceChecksAnswerTrue() {
        assertTrue(pulse._IsDeviceSupported());
        assertTrue(pulse._IsDeviceVerified());
    }
}
