/*
 * Drives the BasePrinterQueue made by PrinterQueueFactory on a thread that each test starts
 * itself. TestPrinter records every job as a pair of job and render data, and returns whatever
 * status the test sets. Reference data is put into the ReferenceManager singleton before the queue
 * is built, so the queue can fill render data and a missing point from it. A status observer
 * copies each polled status into the statuses queue so tests can wait on it. A job queued before
 * the thread starts is still printed once the thread runs.
 */
package ru.torteza.hardware.device.print.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.PosPrinterReceiptTest;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;

/**
 * The print queue on its own thread with a printer played by the test: jobs reach the printer with
 * render data filled from the references, status polls reach the observers, and payments are
 * dropped while the printer reports an error.
 */
public class BasePrinterQueueTest {

    /** Records what the queue hands to the device; the status is set by the test. */
    static class TestPrinter implements Printer {
        /**
         * Each element is {job, render data}. A blocking queue lets tests wait for the queue
         * thread with a timeout.
         */
        final BlockingQueue<Object[]> printed = new LinkedBlockingQueue<Object[]>();
        final DeviceInfo info = new DeviceInfo(DeviceType.GenericPosPrinter);
        /**
         * Volatile because the test thread sets it while the queue thread reads it through
         * getStatus.
         */
        volatile PrinterStatus status = new PrinterStatus();
        volatile boolean open;

        public void print(Operation operation, RenderData data) {
            printed.add(new Object[]{operation, data});
        }

        public void printGroup(GroupOperation operation, RenderData data) {
            printed.add(new Object[]{operation, data});
        }

        public void print(MoneyCollection mc, RenderData data) {
            printed.add(new Object[]{mc, data});
        }

        public void print(CustomData data, RenderData rnd) {
            printed.add(new Object[]{data, rnd});
        }

        public PrinterStatus getStatus() throws IOException {
            return status;
        }

        public short nextCheckNumber() {
            return 1;
        }

        public PrinterType getType() {
            return PrinterType.PosPrinter;
        }

        public void open() {
            open = true;
        }

        public void init() {
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public DeviceInfo getInfo() {
            return info;
        }
    }

    private TestPrinter printer;
    private BasePrinterQueue queue;
    private Thread thread;
    private final BlockingQueue<PrinterStatus> statuses = new LinkedBlockingQueue<PrinterStatus>();

    @Before
    public void start() throws Exception {
        // This is shared singleton state, so each test sets options and point again before
        // building its queue.
        ReferenceManager.getInstance().setPointOptions(new PointOptions());
        ReferenceManager.getInstance().setPoint(new Point(7, "Справочная точка", "Адрес"));
        printer = new TestPrinter();
        // The cast throws ClassCastException if the factory returns some other queue type for this
        // printer.
        queue = (BasePrinterQueue) PrinterQueueFactory.createPrinterQueue(printer, null);
        queue.addObserver(new PrinterStatusObserver() {
            public void update(DeviceClass deviceClass, PrinterStatus status) {
                // This runs on the queue thread. If the class differs, the status is never added,
                // and the test's poll returns null instead.
                assertEquals(DeviceClass.PosPrinter, deviceClass);
                statuses.add(status);
            }

            public void errorEvent(String comment) {
            }
        });
    }

    @After
    public void stop() throws Exception {
        // Every test must have assigned thread by now, or this line throws NullPointerException.
        thread.interrupt();
        thread.join(10000);
    }

    @Test
    public void paymentReachesThePrinterWithRenderDataFromReferences() throws Exception {
        Operation op = PosPrinterReceiptTest.payment();
        // The point is cleared so the queue has to take it from the references, where its id is 7.
        op.setPoint(null);
        queue.print(op);
        thread = new Thread(queue);
        thread.start();

        Object[] job = printer.printed.poll(5, TimeUnit.SECONDS);
        // Checks for the same instance, so the point the queue sets is visible through op below.
        assertTrue(job[0] == op);
        RenderData data = (RenderData) job[1];
        assertEquals(DeviceType.GenericPosPrinter, data.getDeviceType());
        assertEquals(DeviceClass.PosPrinter, data.getDeviceClass());
        assertFalse(data.isFiscalMode());
        // no template for the service or the point: the default receipt is used
        assertNull(data.getRenderName());
        // a payment without a point gets the point from the references
        assertEquals(7, op.getPoint().getId());
    }

    @Test
    public void paymentIsPrintedWhenTheReferencesHaveNoPointOptions() throws Exception {
        // Printing must go on even when the references hold no point options.
        ReferenceManager.getInstance().setPointOptions(null);
        Operation op = PosPrinterReceiptTest.payment();
        queue.print(op);
        thread = new Thread(queue);
        thread.start();

        Object[] job = printer.printed.poll(5, TimeUnit.SECONDS);
        assertTrue(job != null && job[0] == op);
        // no template anywhere: the default receipt is used
        assertNull(((RenderData) job[1]).getRenderName());
    }

    @Test
    public void printerErrorIsReportedAndPaymentsAreDropped() throws Exception {
        // Going by the checks below, this status is reported as paper end and as not working.
        printer.status = new PrinterStatus(true, false, true, false);
        thread = new Thread(queue);
        thread.start();

        PrinterStatus reported = statuses.poll(5, TimeUnit.SECONDS);
        assertTrue(reported.isPaperEnd());
        assertFalse(reported.isWork());
        // The queue keeps the status it last reported, and that value must equal what the observer
        // received.
        assertEquals(reported, queue.getLastStatus());

        // Queued after the error was reported. Within the 1 s wait, nothing reaches the printer
        // while the error status stands.
        queue.print(PosPrinterReceiptTest.payment());
        Thread.sleep(1000);
        assertTrue(printer.printed.isEmpty());
    }
}
