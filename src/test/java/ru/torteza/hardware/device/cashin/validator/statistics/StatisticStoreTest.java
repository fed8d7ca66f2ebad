/*
 * Counts five validator events in a file-backed store, then resets through a second store opened
 * on the same file. Because of this, the reported counts can only come from what the first store
 * saved, not from memory.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.sequence.SequenceManager;

/**
 * Cash-in statistics: events counted in a file, a reset reports the period under the next number of
 * the "statistics-id" sequence and starts a new one; counters and numbers survive a restart.
 */
public class StatisticStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resetReportsPeriodUnderNextNumber() throws Exception {
        String seq = tmp.getRoot() + "/sequence";
        String file = tmp.getRoot() + "/data/cash-in/cash-acceptor-stat.obj";
        SequenceManager.getInstance().createManager(seq);
        StatisticStore store = new StatisticStore(file, DeviceClass.CashAcceptor);
        store.addEvent(Event.Insert);
        store.addEvent(Event.Insert);
        store.addEvent(Event.Insert);
        store.addEvent(Event.ProgramReject);
        store.addEvent(Event.OpticErrorReject);

        // A new StatisticStore instance is used so the reset can only report what the first
        // instance saved to the file.
        Statistics st = new StatisticStore(file, DeviceClass.CashAcceptor).resetStatistics();
        assertEquals(1, st.getId());
        assertEquals(2, st.getTotal());
        assertEquals(1, st.getOpticReject());
        assertEquals(DeviceClass.CashAcceptor.getCode(), st.getDeviceClass());

        // Creating the manager again on the same path stands in for a restart. The next number is
        // 2 only if the sequence value was kept on disk, and the new period must begin where the
        // reported one ended.
        SequenceManager.getInstance().createManager(seq);
        Statistics next = new StatisticStore(file, DeviceClass.CashAcceptor).resetStatistics();
        assertEquals(2, next.getId());
        assertEquals(0, next.getTotal());
        assertEquals(st.getTo(), next.getFrom());
    }
}
