/*
 * Keeps payloads that failed to send and retries them. Failures are collected in memory, and
 * WriteCache merges them into the stored set in StorageService. A 5-second timer flushes the
 * cache, reads and clears the stored set, resends each entry it can deserialize, and flushes again
 * to store anything that arrived meanwhile. The static synchronized methods all share the class
 * lock.
 */
package com.torviria.pulseandroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class RetryService {

    /**
     * Guarded by the class lock; the timer task reaches it only through the synchronized
     * WriteCache.
     */
    private static final ArrayList<String> cache = new ArrayList<>();

    synchronized public static void AddFailedPayload(String payload)
    {
        cache.add(payload);
    }

    synchronized public static void AddFailedPayload(PulsePayload payload)
    {
        cache.add(payload.serialize());
    }

    synchronized public static void WriteCache(){
        if (cache.isEmpty()){
            return;
        }

        String[] fromLocal = StorageService.failedPayloads();
        // Null means the preferences key was never written.
        if (fromLocal == null){
            StorageService.setFailedPayloads(cache.toArray(new String[0]));
            cache.clear();
            return;
        }

        // Only the stored count is checked: 30 stored entries plus 10 cached ones are written as
        // 40. Above 30, the cache is kept rather than cleared and is written on a later call.
        if (fromLocal.length > 30){
            Logger.logError("Failed payload cache limit exceeded");
            return;
        }

        ArrayList<String> result = new ArrayList<>(Arrays.asList(fromLocal));
        result.addAll(cache);

        // Stored as a set, so identical serialized strings collapse into one entry.
        StorageService.setFailedPayloads(result.toArray(new String[0]));

        cache.clear();
    }

    synchronized public static void Run()
    {
        TimerTask resendFailedPayloads = new TimerTask() {
            @Override
            public void run() {

                WriteCache();

                String[] failedPayloads = StorageService.failedPayloads();

                if (
                        failedPayloads == null ||
                        failedPayloads.length == 0
                )
                {
                    Logger.log("PulseSDK has no failed payloads available.");
                    return;
                }

                Logger.log("PulseSDK has " + failedPayloads.length + " payloads failed to send. Starting attempt to re-send.");

                // clear local storage immediately
                StorageService.setFailedPayloads(new String[0]);

                for (String failedPayload: failedPayloads) {
                    // Stored payloads can be malformed, so each one is guarded.
                    try {
                        PulsePayload payload = PulsePayload.deserialize(failedPayload);

                        if (payload == null) {
                            // Log and skip this payload
                            Logger.logError("Skipped invalid payload during re-send.");
                            continue; // go to the next iteration of the loop
                        }

                        Logger.log("Re-sending payload with timestamp: " + payload.dataTimestamp);

                        NetworkService.transmitPulse(payload);
                    }
                    catch (Exception e)
                    {
                        Logger.logError("Error while deserializing SerializedPayload read from PulseLocalStorage.failedPayloads");
                    }
                }

                WriteCache();
            }
        };
        // The first run happens immediately, then every 5000 ms on a new Timer thread for each
        // call.
        new Timer().schedule(resendFailedPayloads, 0, 5000);
    }

}
