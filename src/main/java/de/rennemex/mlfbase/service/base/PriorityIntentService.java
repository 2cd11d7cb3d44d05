/*
 * Runs onHandleIntent on one named worker thread. onStartCommand passes each start to onStart,
 * which records the start id, queues the intent with a rising sequence number and submits one
 * handleNext task. Each task takes whatever is then at the head of the shared queue, so it may
 * handle a different intent than the one whose start submitted it. onDestroy clears the queue, so
 * tasks that still run after shutdown find nothing and return.
 */
package de.rennemex.mlfbase.service.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Like IntentService, handles each started intent on one worker thread, but takes the queued
 * intents by their int extra "priority" (higher first, equal ones in order of arrival). Stops
 * itself once the queue is empty.
 */
public abstract class PriorityIntentService extends Service {

    private final String name;
    private final PriorityBlockingQueue<QueuedIntent> queue = new PriorityBlockingQueue<>();
    private final AtomicLong sequence = new AtomicLong();
    private ExecutorService worker;
    private volatile int lastStartId;

    public PriorityIntentService(String name) {
        this.name = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "PriorityIntentService[" + name + "]"));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        lastStartId = startId;
        queue.add(new QueuedIntent(intent, sequence.getAndIncrement()));
        worker.execute(this::handleNext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY means intents still queued when the process is killed are not delivered
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        queue.clear();
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleNext() {
        QueuedIntent next = queue.poll();
        // Each start submits exactly one task for one queued intent, so the queue is found empty
        // only after onDestroy has cleared it.
        if (next == null) {
            return;
        }
        onHandleIntent(next.intent);
        if (queue.isEmpty()) {
            // Only stops if no start came in after the last one seen here.
            stopSelf(lastStartId);
        }
    }

    private static class QueuedIntent implements Comparable<QueuedIntent> {
        final Intent intent;
        final int priority;
        final long order;

        QueuedIntent(Intent intent, long order) {
            this.intent = intent;
            // A null intent is queued with priority 0.
            this.priority = intent != null ? intent.getIntExtra("priority", 0) : 0;
            this.order = order;
        }

        @Override
        public int compareTo(QueuedIntent other) {
            if (priority != other.priority) {
                // The arguments are reversed so that higher priorities sort first: priority 5
                // against 1 gives compare(1, 5) = -1, so 5 comes out first.
                return Integer.compare(other.priority, priority);
            }
            // Equal priorities fall back to the sequence number, so an intent queued earlier runs
            // earlier.
            return Long.compare(order, other.order);
        }
    }
}
