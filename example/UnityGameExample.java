/*
 * A single JUnit test makes the game's calls in the order a game would make them. The context
 * comes first, then app and device identity and metadata, then _Initialize with two printing
 * callbacks. Three queued level pulses, one immediate pulse and one MMP pulse follow, and
 * _OnUnityPause flushes the queue, as the tests show it does. The two activity controllers then
 * move through pause, resume, stop and restart, with real sleeps between. Nothing is asserted: the
 * session playtime and count are only printed at the end.
 */
import android.app.Activity;
import android.os.Bundle;

import com.torviria.pulseandroid.PulseExposer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part, under Robolectric: it calls PulseExposer as the game does, with
 * callbacks that print, and takes its activities and an ad through their lifecycles. The README
 * tells how to run it against stubs/PulseServer.java.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    public static class UnityPlayerActivity extends Activity {
    }

    public static class AdActivity extends Activity {
    }

    @Test
    public void playTheGame() throws InterruptedException {
        // Sends Robolectric's log output to standard output, so the library's lines show beside
        // the game's prints.
        ShadowLog.stream = System.out;

        // setup() takes the activity through create, start and resume, so it is already the
        // resumed activity when its context is handed to PulseExposer.
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        PulseExposer pulse = new PulseExposer();
        pulse._SetContext(unity.get());
        pulse._SetAppIdentifier("com.example.game");
        pulse._SetDeviceId("example-device");
        pulse._SetMetadata("{\"os\":\"Android 15\",\"build\":\"1.0\"}");
        pulse._Initialize("123456789",
                () -> System.out.println("Game: onInitialize raised"),
                () -> System.out.println("Game: onUserCreated raised"));

        for (int level = 1; level <= 3; level++) {
            // For level 2 the body is {"event":"levelStart","level":2}.
            pulse._EnqueuePulse("{\"event\":\"levelStart\",\"level\":" + level + "}", false);
        }
        pulse._ImmediatePulse("{\"event\":\"purchase\"}");
        pulse._MMPInformationPulse("{\"adid\":\"example-adid\",\"network\":\"organic\"}");
        pulse._OnUnityPause();

        // An ad covers the game, then closes.
        unity.pause();
        // The ad activity is created and resumed while the game activity is paused, as when an ad
        // is shown over it.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
        // Waits in real time, so the ad stays on top for two seconds before the game resumes.
        Thread.sleep(2000);
        ad.pause();
        unity.resume();
        ad.stop().destroy();

        // The game goes to the background and comes back.
        unity.pause().saveInstanceState(new Bundle()).stop();
        Thread.sleep(2000);
        // Resumed two seconds after the stop, well inside the 20 minutes PulseServicesTest checks,
        // so the same session continues.
        unity.restart().resume();

        Thread.sleep(6000);
        System.out.println("Game: session playtime " + pulse._GetSessionPlaytime() + " s, session count "
                + pulse._GetSessionCount());
    }
}
