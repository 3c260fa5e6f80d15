/*
 * Tracks how long the app is played and how many sessions there have been, and reports both to the
 * server. start resets the count, raises the stored session count and launches two timers. One
 * timer adds a second of playtime each second, and the other posts a report every send interval;
 * both skip their work while counting is off or the player is marked AFK. stop posts a final
 * report and stores the server time of the pause, which resume later compares against the server
 * clock to decide whether a new session begins.
 */
package com.torviria.pulseandroid;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

/**
 * Counts foreground playtime in whole seconds and reports it periodically. All state is static and
 * shared between the timer threads and callers; the flags and the count are volatile, and the count
 * changes under the class lock.
 */
public class PlaytimeService {
    /**
     * Set from outside; while it is true, neither timer counts nor sends.
     */
    public static volatile boolean isPlayerAfk = false;
    private static Timer dispatchTimer;
    private static Timer countingTimer;
    private static Integer playtimeSendInterval = 15;
    private static volatile Integer sessionPlaytime = 0;
    private static volatile boolean isServiceRunning = false;
    private static volatile boolean isServiceCounting = false;

    public static void start() {
        // Reset under the class lock so it cannot interleave with a timer increment.
        synchronized (PlaytimeService.class) { sessionPlaytime = 0; }
        isServiceRunning = true;
        isServiceCounting = true;
        // increaseSessionCount stores 0+1 on first use, so the first session reads as 1.
        increaseSessionCount();
        CountingLoop();
        DispatchLoop();
    }

    public static void resume() {
        // Counting restarts at once, before the server answers, and the session decision below
        // arrives later on another thread.
        isServiceCounting = true;

        isNewSession()
            .thenAccept(isNew -> {
                if (isNew) {
                    Logger.log("New session started.");
                    increaseSessionCount();
                    synchronized (PlaytimeService.class) { sessionPlaytime = 0; }
                } else {
                    Logger.log("Continuing existing session.");
                }
            })
            .exceptionally(e -> {
                Logger.logError("Exception while resuming: " + e.getMessage());
                return null;
            });
    }

    public static void stop() {
        isServiceCounting = false;
        // Reports the playtime counted so far before the pause time is saved.
        Send();

        NetworkService.fetchServerTimeAsync()
            .thenAccept(stamp -> {
                Long timestamp = stamp.getTimestamp();
                Logger.log("Saving last pause time: " + timestamp);
                // If the server time could not be fetched, the stamp is 0, and that 0 is saved as
                // the pause time.
                StorageService.setLong("pulse.lastPauseServerTimeTs", timestamp);
            })
            .exceptionally(e -> {
                Logger.logError("Exception while fetching serverTime: " + e.getMessage());
                return null;
            });
    }

    public static void Send() {
        NetworkService.transmitPlaytime(new PlaytimePayload(getSessionCount(), sessionPlaytime));
    }

    public static void CountingLoop() {
        // Cancelling first keeps a restart from leaving two timers that would each add a second
        // per tick.
        if (countingTimer != null)
            countingTimer.cancel();

        countingTimer = new Timer();
        countingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isServiceRunning) return;
                if (isPlayerAfk) return;
                if (!isServiceCounting) return;


                synchronized (PlaytimeService.class) { sessionPlaytime += 1; }

            }
        }, 0, 1000);
    }

    public static void DispatchLoop() {
        if (dispatchTimer != null)
            dispatchTimer.cancel();

        dispatchTimer = new Timer();
        // The first run is immediate (delay 0). With the default interval of 15, the period is
        // 15000 ms.
        dispatchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isServiceRunning) return;
                if (isPlayerAfk) return;
                if (!isServiceCounting) return;

                Send();
            }
        }, 0, playtimeSendInterval * 1000);
    }

    public static int getSessionPlaytime() {
        return sessionPlaytime;
    }

    public static int getSessionCount() {
        // Defaults to 1 when no count has been stored yet.
        return StorageService.getInteger("pulse.sessionCount", 1);
    }

    public static CompletableFuture<Boolean> isNewSession() {
        return NetworkService.fetchServerTimeAsync()
            .thenApply(stamp -> {
                // With no pause time saved yet, the session counts as new.
                if (StorageService.hasKey("pulse.lastPauseServerTimeTs")) {
                    return enoughTimePassed(
                        StorageService.getLong("pulse.lastPauseServerTimeTs", 0L),
                        stamp.getTimestamp()
                    );
                }
                return true;
            });
    }

    /**
     * Restarts the dispatch timer so the new period applies at once. Timer.schedule rejects a
     * period of zero or less.
     */
    public static void setPlaytimeSendInterval(Integer seconds) {
        playtimeSendInterval = seconds;
        DispatchLoop();
    }

    /**
     * Both values are divided by 1000, so they are read as milliseconds, and a gap of more than
     * 1200 seconds in either direction means a new session. Example: a last value of 1,000,000 and
     * a current value of 2,300,000 give 1000 and 2300 seconds, a gap of 1300, so the result is
     * true.
     */
    private static boolean enoughTimePassed(long last, long current) {
        final long MINUTES_20 = 20 * 60;
        long lastSec = last / 1000;
        long currentSec = current / 1000;

        return (Math.abs(lastSec - currentSec)) > MINUTES_20;
    }

    private static void increaseSessionCount() {
        StorageService.setInteger(
            "pulse.sessionCount",
            StorageService.getInteger("pulse.sessionCount", 0) + 1
        );
    }
}
