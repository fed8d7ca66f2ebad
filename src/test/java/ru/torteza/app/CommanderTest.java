/*
 * Checks that Commander holds a single control port: a second Commander in the same JVM fails with
 * ApplicationException, and Commander.shutdown() reaches the first one's application, whose stop()
 * releases the latch.
 */
package ru.torteza.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommanderTest {

    @Test
    public void secondCopyIsRefusedAndStopCommandStopsTheFirst() throws Exception {
        final CountDownLatch stopped = new CountDownLatch(1);
        new Commander(new Application() {
            public void start() {
            }

            public void stop() {
                stopped.countDown();
            }
        });
        try {
            new Commander(null);
            fail("a second copy must not bind the control port");
        } catch (ApplicationException expected) {
        }
        Commander.shutdown();
        // The latch is counted down only in stop(), so this bounds how long the stop command may
        // take.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }
}
