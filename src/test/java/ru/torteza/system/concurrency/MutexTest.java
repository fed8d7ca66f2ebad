/*
 * Checks that Mutex lets its holder lock again and blocks another thread until the holder unlocks:
 * the latch must stay closed for 200 ms, and lockNoWait from the other thread must fail.
 */
package ru.torteza.system.concurrency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class MutexTest {

    @Test(timeout = 5000)
    public void otherThreadWaitsUntilUnlock() throws Exception {
        final Mutex m = new Mutex();
        m.lock(); // a note is being accepted
        m.lock(); // the holder is not blocked by itself
        final CountDownLatch got = new CountDownLatch(1);
        final AtomicBoolean tookAtOnce = new AtomicBoolean(true);
        Thread t = new Thread(new Runnable() {
            public void run() {
                tookAtOnce.set(m.lockNoWait());
                try {
                    m.lock(); // e.g. disable() from another thread
                    got.countDown();
                } catch (InterruptedException ex) {
                }
            }
        });
        t.start();
        assertFalse(got.await(200, TimeUnit.MILLISECONDS));
        // A single unlock frees the mutex for the other thread, even though the holder called lock
        // twice.
        m.unlock();
        assertTrue(got.await(2, TimeUnit.SECONDS));
        t.join();
        assertFalse(tookAtOnce.get());
    }
}
