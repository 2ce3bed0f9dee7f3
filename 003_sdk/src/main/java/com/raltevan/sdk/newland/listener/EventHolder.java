/*
 * Lets one thread block until the device library delivers an event. The library calls onEvent on
 * its own thread, while the waiting thread calls startWait and then reads event. Both sides meet
 * on lock, and eventReceived covers an event that arrives before the wait starts.
 */
package com.raltevan.sdk.newland.listener;

import android.os.Handler;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Class implements DeviceEventListener.
 * 
 *
 * @param <T>
 */
final class EventHolder<T extends DeviceEvent> implements
        DeviceEventListener<T> {

    /**
     * The one monitor used both by onEvent's notify and by startWait's wait.
     */
    public final Object lock = new Object();
    /**
     * Read and written only while holding lock, and once true it stays true.
     */
    public boolean eventReceived = false;
    public T event;

    /**
     * Stores the received event and wakes a waiting thread.
     */
    public final void onEvent(final T event, final Handler handler) {
        // Assigned before the lock is taken; the synchronized hand-off makes it visible to a
        // thread returning from startWait.
        this.event = event;

        synchronized (lock) {
            eventReceived = true;
            lock.notify();
        }
    }

    /**
     * Method returns no UI handler.
     */
    public final Handler getUIHandler() {
        return null;
    }

    /**
     * Method waits for the event's arrival.
     * 
     * @throws InterruptedException
     *             .
     */
    final void startWait() throws InterruptedException {
        synchronized (lock) {
            // eventReceived is never reset, so once an event has arrived every later call returns
            // at once. A single notify wakes only one waiter.
            if (!eventReceived) {
                lock.wait();
            }
        }
    }
}
