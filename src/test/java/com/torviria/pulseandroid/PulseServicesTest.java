/*
 * These tests call _Initialize, which starts services running beside the test thread, so most
 * checks wait on the BackEnd rather than assert at once. The two counters record how often the
 * onInitialize and onUserCreated callbacks run. Timings are real, and server time is moved by
 * changing BackEnd.serverTime rather than the clock.
 */
package com.torviria.pulseandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PulseExposer calls that run through _Initialize and the services it starts.
 */
public class PulseServicesTest extends GameTest {

    /**
     * AtomicInteger, because the callbacks may be raised on the library's threads while the test
     * thread reads them.
     */
    private final AtomicInteger initialized = new AtomicInteger();
    private final AtomicInteger userCreated = new AtomicInteger();

    private void initialize(String cloudNumber) {
        pulse._Initialize(cloudNumber, initialized::incrementAndGet, userCreated::incrementAndGet);
    }

    @Test
    public void initializationCreatesTheUserOnce() throws Exception {
        // The creation is answered 201, which leads to pulse.isAttested being stored below.
        backEnd.status = 201;
        pulse._SetMetadata("meta");
        initialize("42");
        // onInitialize has already run by the time _Initialize returns.
        assertEquals(1, initialized.get());

        JsonNode payload = json(backEnd.await("/android/createUser", "", 1));
        // The creation payload holds the metadata both as a one-element data array and as the
        // metadata field.
        assertEquals("[\"meta\"]", payload.get("data").toString());
        assertEquals("meta", payload.get("metadata").asText());
        // The token is bound to the SHA-256 of "[meta]".
        assertTrue(payload.get("assertion").asText()
                .contains("7a904f466215e05431fc5a3a3c9add921ae01bb975e1120f240dcbd6a43179b3"));
        assertEquals(1, userCreated.get());
        eventually(() -> "true".equals(prefs().getString("pulse.isAttested", null)));

        // A second _Initialize raises onUserCreated again but, with pulse.isAttested stored, posts
        // no second createUser request.
        initialize("42");
        eventually(() -> userCreated.get() == 2);
        Thread.sleep(500);
        assertEquals(1, backEnd.bodies("/android/createUser", "").size());
    }

    @Test
    public void aRefusedCreationIsNotAttestedAndANonNumberThrowsFirst() throws Exception {
        // A cloud number that is not a number throws NumberFormatException before onInitialize
        // runs.
        assertThrows(NumberFormatException.class, () -> initialize("not a number"));
        assertEquals(0, initialized.get());

        backEnd.status = 500;
        initialize("42");
        backEnd.await("/android/createUser", "", 1);
        Thread.sleep(500);
        // A 500 answer leaves pulse.isAttested absent, not stored as false.
        assertFalse(prefs().contains("pulse.isAttested"));
    }

    @Test
    public void queuedPulsesGoOutInOrderOnceMoreThanTheSizeWait() throws Exception {
        initialize("1");
        // The timer is set high enough not to fire during this test, so only the size rule can
        // send.
        pulse._SetPulseQueueTimer(1000);
        pulse._SetPulseQueueSize(2);
        pulse._EnqueuePulse("q1", false);
        pulse._EnqueuePulse("q2", false);
        Thread.sleep(2500);
        // Two waiting pulses with a size of 2 are not sent: a batch leaves only when more than the
        // size wait.
        assertTrue(backEnd.bodies("/android/unsafePulse", "q1").isEmpty());

        // The third pulse makes three waiting, above the size of 2, and all three go out in one
        // request, in order.
        pulse._EnqueuePulse("q3", false);
        JsonNode payload = json(backEnd.await("/android/unsafePulse", "q1", 1));
        assertEquals("[\"q1\",\"q2\",\"q3\"]", payload.get("data").toString());
    }

    @Test
    public void queuedPulsesGoOutOnceOlderThanTheTimer() throws Exception {
        initialize("1");
        // Size 100 is never reached, so the timer of 3 is the only rule that can send the single
        // pulse.
        pulse._SetPulseQueueSize(100);
        pulse._SetPulseQueueTimer(3);
        pulse._EnqueuePulse("aged", false);

        backEnd.await("/android/unsafePulse", "aged", 1);
    }

    @Test
    public void aFailedPulseIsResentWithItsTimestampUntilTaken() throws Exception {
        initialize("1");
        backEnd.status = 500;
        pulse._ImmediatePulse("retried");
        String refused = backEnd.await("/android/unsafePulse", "retried", 1);

        // -1 closes the connection without answering, a second kind of failure, which also leads
        // to a resend.
        backEnd.status = -1;
        backEnd.await("/android/unsafePulse", "retried", 2);

        backEnd.status = 200;
        String taken = backEnd.await("/android/unsafePulse", "retried", 3);
        // The accepted resend carries the dataTimestamp of the first refused attempt, so the
        // timestamp is kept with the payload, not taken anew when it is resent.
        assertEquals(json(refused).get("dataTimestamp"), json(taken).get("dataTimestamp"));
    }

    @Test
    public void playtimeIsCountedWhileNotAfkAndPostedEveryInterval() throws Exception {
        pulse._SetAppIdentifier("app.id");
        pulse._SetDeviceId("device.id");
        initialize("1");
        pulse._SetPlaytimeSendInterval(1);

        // Four posts are awaited and the last is read, so playTime has had time to grow above
        // zero.
        eventually(() -> backEnd.bodies("/general/playtime", "").size() >= 4);
        List<String> bodies = backEnd.bodies("/general/playtime", "");
        JsonNode playtime = json(bodies.get(bodies.size() - 1));
        assertEquals("app.id", playtime.get("appId").asText());
        assertEquals("device.id", playtime.get("deviceId").asText());
        // Within the first session the count is 1, both in the post and from _GetSessionCount.
        assertEquals(1, playtime.get("sessionCount").asInt());
        assertTrue(playtime.get("playTime").asInt() > 0);
        assertEquals(1, pulse._GetSessionCount());

        // The first reading is taken 1.1 s after AFK is set; it must not grow over the next two
        // seconds.
        pulse._SetUserAFKStatus(true);
        Thread.sleep(1100);
        int counted = pulse._GetSessionPlaytime();
        Thread.sleep(2000);
        assertEquals(counted, pulse._GetSessionPlaytime());
    }

    @Test
    public void savingStateStopsAndResumingStartsASessionOnlyAfter20Minutes() throws Exception {
        initialize("1");
        // The pause is stamped with the server time from /general/time, so the stored value equals
        // BackEnd.serverTime as text.
        String pausedAt = Long.toString(backEnd.serverTime);
        // Pause, saveInstanceState, then stop is the sequence that stops the session's playtime
        // here.
        unity.pause().saveInstanceState(new Bundle()).stop();
        eventually(() -> pausedAt.equals(prefs().getString("pulse.lastPauseServerTimeTs", null)));
        int counted = pulse._GetSessionPlaytime();
        Thread.sleep(1100);
        assertEquals(counted, pulse._GetSessionPlaytime());

        // 21 minutes later by server time, more than 20, so resuming starts session 2.
        backEnd.serverTime += 21 * 60 * 1000;
        unity.restart().resume();
        eventually(() -> pulse._GetSessionCount() == 2);

        String pausedAgainAt = Long.toString(backEnd.serverTime);
        unity.pause().saveInstanceState(new Bundle()).stop();
        eventually(() -> pausedAgainAt.equals(prefs().getString("pulse.lastPauseServerTimeTs", null)));
        // 19 minutes, under 20, so the same session continues and the count stays 2.
        backEnd.serverTime += 19 * 60 * 1000;
        unity.restart().resume();
        eventually(() -> logged("Continuing existing session."));
        assertEquals(2, pulse._GetSessionCount());
    }

    @Test
    public void theTrackedTargetMovesBetweenUnityAndAnAd() throws Exception {
        initialize("1");
        // The ad is set up while Unity is only paused. Unity's later save and stop then fetch no
        // time, because the ad is the tracked target.
        unity.pause();
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
        unity.saveInstanceState(new Bundle()).stop();
        assertTimeFetches(0);

        // Closing the ad stops playtime for it, which is one time fetch.
        ad.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertTimeFetches(1);

        // Resuming Unity starts playtime again, which is a second fetch.
        unity.restart().resume();
        assertTimeFetches(2);
    }

    /** Stopping and resuming playtime each fetch the server time once. */
    private void assertTimeFetches(int expected) throws InterruptedException {
        // Half a second for the fetch to arrive, since the count is read once and not polled.
        Thread.sleep(500);
        assertEquals(expected, backEnd.bodies("/general/time", "").size());
    }
}
