/*
 * Drives a card payment end to end against the card module manager and a processing server that is
 * started once for the class. Each test starts CardPaymentModule on an Environment built by
 * CardTestKit and steps it along by waiting for screen texts or dialogs. It then checks the card
 * balance, the server's record and the session pack. The @Before method inserts a card with
 * balance 100000 and empties the recorded screens and dialogs, so the waits in one test never
 * match what an earlier test left behind. Balances are counted in hundredths: a Sum of 150.0 takes
 * 15000 off the card.
 */
package ru.torteza.module.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cash.Sum;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.input.model.InputElement;
import ru.torteza.intent.Intent;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.CardTestKit;
import ru.torteza.module.card.CardTestKit.Processing;
import ru.torteza.module.input.Environment;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import stubs.srv.ProcessingServerStub;

/**
 * Payment by bank card (CardPaymentModule) on the bank-card module stand-in: the confirm screen,
 * the card and its PIN, the purchase, and processing (on the processing server stand-in) when the
 * card session closes; a wrong PIN is asked again.
 */
public class CardPaymentModuleTest {

    private static final String PAN = "4000001234567890";
    private static final String PIN = "1234";

    /**
     * Shared by all tests and handed to CardTestKit.start and stop, so a test finds its own
     * payment by service id rather than by position.
     */
    private static ProcessingServerStub server = new ProcessingServerStub();

    @BeforeClass
    public static void start() throws Exception {
        // Set before CardTestKit.start, so the message directory is in place when the kit starts.
        i18n.B.message = new java.io.File("home/resources/i18n/");
        CardTestKit.start(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        CardTestKit.stop(server);
    }

    @Before
    public void newCard() {
        CardModuleManager.insertCard(PAN, PIN, 100000);
        CardTestKit.context.screens.clear();
        CardTestKit.context.dialogs.clear();
    }

    @Test
    public void purchaseChargesTheCardAndEndsAtTheServer() throws Exception {
        final CountDownLatch printed = new CountDownLatch(1);
        // Item 700 is paid by card at 150.0, and ObsoleteProcessingModule sends the pack to the
        // server.
        Environment env = CardTestKit.payment(CardTestKit.item(700), new ObsoleteProcessingModule(CardTestKit.context), new Sum(150.0));
        // The print module does nothing except release the latch, so its call marks the point
        // where the payment has gone through processing; the test waits on it below.
        env.setPrintModule(new PrintModule() {
            public void print(Environment environment) {
                printed.countDown();
            }

            public int getType() {
                return 11;
            }

            public int getInactivityTimeout() {
                return 60;
            }

            public void cancel(Intent intent) {
            }
        });
        // Taking the card out first makes the module ask for it, and the card goes back in only
        // once that request is on screen.
        CardModuleManager.removeCard();
        new CardPaymentModule(CardTestKit.context).startPayment(env, null);

        CardTestKit.pressNext();
        // the client is asked for the card, then for the PIN, and to take the card at the end
        CardTestKit.waitText("Вставьте карту");
        CardModuleManager.insertCard(PAN, PIN, 100000);
        CardTestKit.waitText("Введите ПИН-код");
        // Waits up to 30 seconds; if the latch is not released, the test fails with "payment
        // processed" instead of hanging.
        assertTrue("payment processed", printed.await(30, TimeUnit.SECONDS));
        CardTestKit.waitText("Заберите карту");

        // A charge of 150.0 is 15000 in balance units, so 100000 becomes 85000.
        assertEquals(100000 - 15000, CardModuleManager.getBalance(PAN));
        // No card session is left open once the card has been taken.
        assertNull(CardModuleStore.getInstance().getCurrentSession());
        OperationStub op = null;
        // Looks at payment ids 0 to 49 and keeps the first one for service 700; if none matches,
        // op stays null and the next assertion fails.
        for (int id = 0; id < 50 && op == null; id++) {
            OperationStub o = server.getPayment(id);
            if (o != null && o.getIdService() == 700) {
                op = o;
            }
        }
        assertNotNull("the server got the payment", op);
        assertEquals(new Sum(150.0), op.getSumResult().getOut());
        assertEquals(new Sum(150.0), op.getSumResult().getCashLess());
        assertEquals(2, op.getPaymentTool());
        Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
        // The account shown is the card number masked: the first six and last four digits stay,
        // and the six between become stars.
        assertEquals("400000******7890", ((InputElement) data.get("account-client")).getValue());
        assertNotNull(data.get("rrn"));
        assertNotNull(data.get("auth"));
    }

    @Test
    public void wrongPinIsAskedAgainAndTheSecondPinPays() throws Exception {
        // 0000 differs from the card's PIN 1234, which is what makes the first attempt fail in
        // this test.
        CardModuleManager.enterPin("0000");
        Processing processing = new Processing();
        Environment env = CardTestKit.payment(CardTestKit.item(700), processing, new Sum(20.0));
        new CardPaymentModule(CardTestKit.context).startPayment(env, null);

        CardTestKit.pressNext();
        DialogInterface wrongPin = CardTestKit.waitDialog(1);
        // The refusal dialog is up and nothing has been charged yet.
        assertEquals(100000, CardModuleManager.getBalance(PAN));
        // the dialog closes (the client presses Ok, or its time runs out) and the PIN is asked again
        wrongPin.processDefaultActon();
        assertTrue("processing started", processing.done.await(20, TimeUnit.SECONDS));
        // Only the later PIN pays, and 20.0 takes 2000 off the balance.
        assertEquals(100000 - 2000, CardModuleManager.getBalance(PAN));
        assertEquals(new Sum(20.0), processing.pack.getSumResult().getOut());
    }
}
