/*
 * Exercises two card input modules end to end against one processing server stub shared by the
 * whole class. start() brings up the card test kit on that server, installs a default cash manager
 * over two cash boxes under the terminal.dir property, and runs a stub validator driver on its own
 * thread, so notes arrive while a test waits. The deposit test waits on a latch released by a stub
 * print module, then checks the card balance and the operation the server recorded. The transfer
 * test drives the module's screens by index, then checks both balances and restore().
 */
package ru.torteza.module.input.cashtocard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.context.PaymentHelper;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.stub.Driver2;
import ru.torteza.intent.Intent;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.CardTestKit;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.CashPaymentModule;
import ru.torteza.module.payout.PayoutModuleDispatcher;
import ru.torteza.module.print.PrintModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import stubs.srv.ProcessingServerStub;

/**
 * Cash to a card (CashToCardInputModule): the card and its PIN in the bank-card module, the
 * notes the stub validator puts in (ValidatorStub2, a 10.00 note about every 5 s) taken by the
 * cash payment module, then BankCardProcessingModule deposits them to the card and the payment
 * goes to the processing server stand-in. Card to card (CardTransferInputModule): the recipient
 * card and the sum typed on the module's forms.
 */
public class CashToCardInputModuleTest {

    /**
     * Card number used as the deposited card in the first test and as the sending card in the
     * second.
     */
    private static final String PAN = "4000005555550002";

    /**
     * The same stub is handed to CardTestKit.start and CardTestKit.stop, and is queried for
     * recorded payments.
     */
    private static ProcessingServerStub server = new ProcessingServerStub();
    private static Thread validator;

    @BeforeClass
    public static void start() throws Exception {
        CardTestKit.start(server);
        String dir = System.getProperty("terminal.dir");
        // The default manager must be set first, because the next step registers the driver on
        // whatever getDefaultInstance returns.
        CashManager.setDefaultInstance(new BaseCashManager(new CashBox(dir + "/cash.obj", DeviceClass.CashAcceptor),
                new CashBox(dir + "/coin.obj", DeviceClass.CoinAcceptor), null));
        Driver2 driver = new Driver2();
        CashManager.getDefaultInstance().addCashDevice(driver);
        // The thread is started only after the driver has been registered with the manager.
        validator = new Thread(driver, "ValidatorStub2");
        validator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Interrupts the validator thread from start() before the card test kit is stopped on the
        // same server.
        validator.interrupt();
        CardTestKit.stop(server);
    }

    @Test
    public void insertedCashIsDepositedToTheCard() throws Exception {
        // The card starts at 1000, and the test expects 2000 while the server records 10.00, so
        // balances count in hundredths.
        CardModuleManager.insertCard(PAN, "2468", 1000);
        MenuItem mi = CardTestKit.item(720);
        CardTestKit.set(mi.getService(), "paymentSchemaFlags", 1);
        CardTestKit.set(mi.getService(), "minSum", new Sum(1.0));
        CardTestKit.set(mi.getService(), "maxSum", new Sum(1000.0));
        CardTestKit.set(mi.getService(), "maxInputSum", new Sum(1000.0));
        CardTestKit.set(mi.getService(), "autoFinishPayment", true);
        Environment env = CardTestKit.payment(mi, null, null);
        env.setAllowedNotes(PaymentHelper.getAllowedUnits(mi, 3));
        env.setAllowedCoins(PaymentHelper.getAllowedUnits(mi, 4));
        env.setPaymentModule(new CashPaymentModule(CardTestKit.context));
        env.setPayoutModule(new PayoutModuleDispatcher(CardTestKit.context));
        // Count of one: the stub's print releases it, and the test thread waits on it below.
        final CountDownLatch printed = new CountDownLatch(1);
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

        // Next is pressed only after start has run.
        new CashToCardInputModule(CardTestKit.context).start(env, null);
        CardTestKit.pressNext();

        // await returns false after 60 s without a print, failing the assertion with its message.
        assertTrue("payment processed", printed.await(60, TimeUnit.SECONDS));
        assertEquals(1000 + 1000, CardModuleManager.getBalance(PAN));
        OperationStub op = null;
        // Scans ids 0 to 49 and keeps the first non-null operation for service 720; the loop stops
        // as soon as one is found.
        for (int id = 0; id < 50 && op == null; id++) {
            OperationStub o = server.getPayment(id);
            if (o != null && o.getIdService() == 720) {
                op = o;
            }
        }
        assertTrue("the server got the payment", op != null);
        // With a single 10.00 note, both the cash and the out sum of the result must equal 10.00.
        assertEquals(new Sum(10.0), op.getSumResult().getCash());
        assertEquals(new Sum(10.0), op.getSumResult().getOut());
    }

    @Test
    public void transferMovesTheSumToTheRecipientCard() throws Exception {
        String to = "4000007777770007";
        CardModuleManager.insertCard(to, "1357", 2000);
        // Typing 150 later moves 15000 hundredths from this card to the recipient, as the two
        // balance assertions show.
        CardModuleManager.insertCard(PAN, "2468", 50000);
        MenuItem mi = CardTestKit.item(721);
        CardTestKit.set(mi.getService(), "minSum", new Sum(1.0));
        CardTestKit.set(mi.getService(), "maxSum", new Sum(1000.0));
        Environment env = CardTestKit.payment(mi, null, null);

        CardTransferInputModule module = new CardTransferInputModule(CardTestKit.context);
        module.start(env, null);
        // The screen count before Next equals the index of the first screen Next adds, and that
        // index is what type is given.
        int shown = CardTestKit.context.screens.size();
        // The last screen's panel, captured right after start, is compared by identity once the
        // module is restored.
        JPanel confirm = CardTestKit.context.screens.get(shown - 1).getPanel();
        CardTestKit.pressNext();
        CardTestKit.type(shown, to);
        shown = CardTestKit.context.screens.size();
        CardTestKit.pressNext();
        CardTestKit.type(shown, "150");
        CardTestKit.pressNext();

        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms until the recipient balance leaves 2000; end also bounds the session
        // wait, so both waits share one 30 s budget.
        while (CardModuleManager.getBalance(to) == 2000 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2000 + 15000, CardModuleManager.getBalance(to));
        assertEquals(50000 - 15000, CardModuleManager.getBalance(PAN));
        // the transfer's card session closes after its payment; until then the next module would take it
        while (CardModuleStore.getInstance().getCurrentSession() != null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }

        // Restored, the module shows its confirm screen again.
        module.restore();
        // assertSame needs the very panel object captured before the first Next, not merely an
        // equal one.
        assertSame(confirm, CardTestKit.context.screens.get(CardTestKit.context.screens.size() - 1).getPanel());
    }
}
