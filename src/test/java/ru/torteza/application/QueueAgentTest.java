/*
 * Writes one operation into the queue file under the kiosk's home before the kiosk process starts,
 * then polls the kiosk's stub server for that operation's id. tearDown stops the kiosk after each
 * test.
 */
package ru.torteza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import ru.torteza.app.Kiosk;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.srv.queue.Queue;

/**
 * A payment left in the terminal's queue (data/queue.obj) reaches the processing server once the
 * kiosk runs: the queue agent that TerminalApplication starts sends it.
 */
public class QueueAgentTest {

    private Kiosk kiosk;

    @After
    public void tearDown() throws Exception {
        kiosk.stop();
    }

    @Test
    public void queuedPaymentIsDelivered() throws Exception {
        kiosk = new Kiosk(Kiosk.references(null));
        new File(kiosk.home, "data").mkdirs();
        // The second constructor argument is left null. The queue is closed before kiosk.start(),
        // so the test holds no open handle on the file the kiosk process will use.
        Queue queue = new Queue(new File(kiosk.home, "data/queue.obj").getPath(), null);
        Operation op = new Operation();
        op.setIdOperation(4711);
        op.setCheckNumber(5711);
        op.setDate(new Date());
        op.setService(new Service(100));
        Keeper k = new Keeper();
        // One unit of nominal 100 is added with a count of 1, so the operation carries a non-empty
        // keeper.
        k.addCash(new CashUnit(1, new Sum(100), 0), 1);
        op.setKeeper(k);
        op.getForm().put("id1", "9001234567");
        queue.putOperation(op);
        queue.close();

        kiosk.start();
        OperationStub got = null;
        // Polls once a second, at most 180 times, which is three minutes. It stops early when the
        // stub has payment 4711 or when the kiosk process has exited, so a crash fails quickly
        // instead of waiting out the full time.
        for (int i = 0; i < 180 && got == null && kiosk.getProcess().isAlive(); i++) {
            Thread.sleep(1000);
            got = kiosk.server.getPayment(4711);
        }
        // On failure, the assertion message carries the kiosk's net.log and start.log to show why
        // delivery did not happen.
        assertNotNull(kiosk.log("net.log") + kiosk.log("start.log"), got);
        // The check number 5711 must arrive unchanged. It is separate from the id 4711 that was
        // used to look the payment up.
        assertEquals(5711, got.getCheckNumber());
    }
}
