/*
 * Batches string entries and sends them as one payload. A timer fires every 2 seconds, adds 2 to a
 * counter, and dispatches when the queue holds more than batchSize entries or the counter passes
 * timerThreshold. SendQueuedData forces a dispatch. Every read and write of the queue happens
 * while holding the queue's lock.
 */
package com.torviria.pulseandroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QueueService {

    // Thread-safe list for accessing from different threads
    private static final List<String> queue = Collections.synchronizedList(new ArrayList<>());
    public static int batchSize = 3;
    public static float timerThreshold = 15;
    /**
     * Reset only on dispatch, so it keeps growing while the queue is empty; after a long idle
     * spell the next entry goes out on the following tick.
     */
    private static double queueTimer = 0;

    public static void SendQueuedData()
    {
        DispatchQueue();
    }

    public static void Run()
    {
        queueTimer = 0;
        TimerTask resetPulseQueue = new TimerTask() {
            @Override
            public void run() {
                synchronized (queue) {

                    queueTimer += 2.0;

                    // If queue is empty then return.
                    if (queue.isEmpty()){
                        return;
                    }

                    if (queue.size() > batchSize)
                    {
                        // If queue exceeds the batch size limit, then dispatch the queue
                        DispatchQueue();
                        return;
                    }

                    // With a threshold of 15, the counter passes it on the 8th tick (16), about 16
                    // seconds after the last dispatch.
                    if (queueTimer > timerThreshold){
                        DispatchQueue();
                    }
                }
            }
        };
        // Each call creates a new Timer thread; calling Run twice would double the rate at which
        // the counter grows.
        new Timer().schedule(resetPulseQueue, 0, 2000);
    }

    public static void Enqueue(String data) {
        synchronized (queue) {
            queue.add(data);
        }
    }

    private static void DispatchQueue() {
        synchronized (queue) {
            if (queue.isEmpty()){
                return;
            }

            // The snapshot is taken and the queue cleared under the lock; Enqueue waits until
            // transmitPulse returns.
            String[] datas = queue.toArray(new String[queue.size()]);
            queue.clear();
            queueTimer = 0;

            try {
                NetworkService.transmitPulse(PulsePayload.Create().WithData(datas));
            }
            catch (Exception e)
            {
                // The entries were already cleared, so a failed send is not put back into the
                // queue.
                Logger.logError("Exception while dispatching: " + e.getMessage());
            }
        }
    }
}
