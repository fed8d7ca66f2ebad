/*
 * Makes the processing server refuse every operation after the card was charged and checks that
 * the charge is undone. The class starts a server subclass that answers each operation with an
 * error and counts the calls. It turns on the Module.processing.card-revert setting for its
 * lifetime and clears it afterwards. The test pays 100.0 through CardPaymentModule and
 * CardRevertProcessingModule, takes the dialog's default answer and waits for the ending module.
 * It then checks the cancelled pack and waits for the card balance to come back.
 */
package ru.torteza.module.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cash.Sum;
import ru.torteza.intent.Intent;
import ru.torteza.module.card.CardTestKit;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.CardPaymentModule;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ws.BusinessService;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import stubs.srv.ProcessingServerStub;

/**
 * A card payment that the processing server refuses after the card was charged
 * (CardRevertProcessingModule, card revert on): the client takes the money back, the card
 * operation is reversed and the payment ends cancelled.
 */
public class CardRevertProcessingModuleTest {

    /** The server stand-in refusing every payment. */
    @WebService(serviceName = "BusinessServiceService", portName = "BusinessServicePort", targetNamespace = BusinessService.NS,
            endpointInterface = "ru.torteza.srv.connector.ws.BusinessService")
    public static class Server extends ProcessingServerStub {
        /**
         * Volatile because the count is raised on the thread serving the request and read by the
         * test thread.
         */
        volatile int refused;

        /**
         * Every call, whatever the operation, counts one refusal and returns an Error result
         * carrying its error text.
         */
        @Override
        public ProcessingResult operation(OperationStub op, Holder<PackageHeader> header) {
            refused++;
            ProcessingResult r = new ProcessingResult(ProcessingResultType.Error);
            r.setErrorText("Account is blocked");
            return r;
        }
    }

    private static final String PAN = "4000009999990001";

    private static Server server = new Server();

    @BeforeClass
    public static void start() throws Exception {
        CardTestKit.start(server);
        // Set after start and removed before stop, so the setting applies only while this class
        // runs.
        CardTestKit.setting("Module.processing.card-revert", "true");
    }

    @AfterClass
    public static void stop() throws Exception {
        CardTestKit.setting("Module.processing.card-revert", null);
        CardTestKit.stop(server);
    }

    @Test
    public void refusedPaymentReversesTheCardOperation() throws Exception {
        // 50000 on the card, of which the 100.0 charge is 10000.
        CardModuleManager.insertCard(PAN, "4321", 50000);
        final CountDownLatch ended = new CountDownLatch(1);
        Environment env = CardTestKit.payment(CardTestKit.item(703), new CardRevertProcessingModule(CardTestKit.context), new Sum(100.0));
        // The ending module only releases the latch, so its call is the sign that the payment has
        // finished.
        env.setEndingModule(new EndingModule() {
            public void end(Environment environment) {
                ended.countDown();
            }

            public int getType() {
                return 12;
            }

            public int getInactivityTimeout() {
                return 60;
            }

            public void cancel(Intent intent) {
            }
        });
        new CardPaymentModule(CardTestKit.context).startPayment(env, null);
        CardTestKit.pressNext();

        // the server refuses; the question "back to input or take the money back" ends with its
        // default answer, the money back
        CardTestKit.waitDialog(1).processDefaultActon();
        assertTrue("ending reached", ended.await(20, TimeUnit.SECONDS));
        // At least one operation reached the server and was refused.
        assertTrue(server.refused > 0);

        Pack pack = Session.getInstance().getPack();
        assertTrue(pack.isCancel());
        // The pack is marked cancelled and nothing is paid out.
        assertEquals(7, pack.getPaybackType());
        assertEquals(new Sum(), pack.getSumResult().getOut());
        // Polls every 100 ms for up to 10 seconds, because the balance may return only after the
        // ending was reached; the assertion then fails if it has not.
        long end = System.currentTimeMillis() + 10000;
        while (CardModuleManager.getBalance(PAN) != 50000 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(50000, CardModuleManager.getBalance(PAN));
    }
}
