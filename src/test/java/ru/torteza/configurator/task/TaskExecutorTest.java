/*
 * Checks TaskExecutor with three anonymous Task objects submitted back to back. Each execute
 * records its thread and name, and the one named "fail" throws. Each onResult records its thread
 * and result and counts down a latch of three. Because the first task sleeps 100 ms, a recorded
 * order of a, fail, c shows the tasks did not overlap.
 */
package ru.torteza.configurator.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    /**
     * Задачи выполняются по одной в порядке поступления, вне потока событий; результат каждой
     * приходит в onResult в потоке событий, и сбой одной задачи не останавливает следующие.
     */
    @Test
    public void runsTasksInOrderAndDeliversResultsOnEventThread() throws Exception {
        // These are synchronized lists because worker threads and the event thread both append to
        // them.
        final List<String> executed = Collections.synchronizedList(new ArrayList<String>());
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        final List<Boolean> onEdt = Collections.synchronizedList(new ArrayList<Boolean>());
        final CountDownLatch done = new CountDownLatch(3);
        TaskExecutor executor = new TaskExecutor();
        for (final String name : new String[] {"a", "fail", "c"}) {
            executor.execute(new Task(name) {
                public Object execute() {
                    onEdt.add(EventQueue.isDispatchThread());
                    executed.add(name);
                    if ("fail".equals(name)) {
                        throw new IllegalStateException("сбой");
                    }
                    try {
                        Thread.sleep("a".equals(name) ? 100 : 0);
                    } catch (InterruptedException e) {
                    }
                    return name.toUpperCase();
                }

                public void onResult(Object object) {
                    // The value is stored inverted, so every correct call adds false on both
                    // sides, and a single true in onEdt marks a call on the wrong thread.
                    onEdt.add(!EventQueue.isDispatchThread());
                    results.add(object);
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList("a", "fail", "c"), executed);
        // The failing task still reaches onResult, with null, which is why the latch can reach
        // zero and c still runs.
        assertEquals(java.util.Arrays.asList("A", null, "C"), results);
        assertTrue(!onEdt.contains(true));
    }
}
