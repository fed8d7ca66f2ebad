/*
 * Runs PosPaymentModule against the POS card class, with a processing server started once for the
 * class. In the first test a JDK proxy replaces the printer queue and records each custom
 * document, so the cash-in receipt can be checked; a finally block sets the queue back to null.
 * Each test inserts a card with a given balance, starts the payment, and then waits either for the
 * processing latch or for the refusal dialog. The @Before method also resets the context's menu to
 * 0, so any later change to it belongs to the test.
 */
package ru.torteza.module.payment.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.TermEnv;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.card.CardTestKit;
import ru.torteza.module.card.CardTestKit.Processing;
import ru.torteza.module.input.Environment;
import ru.torteza.pos.TortezaPos;
import stubs.srv.ProcessingServerStub;

/**
 * Payment through the POS terminal (PosPaymentModule over TortezaPos, the terminal's stand-in):
 * the charged amount goes to processing with the terminal's answer and its cash-in is registered on
 * the fiscal printer; a refused payment shows its error and leaves to the menu.
 */
public class PosPaymentModuleTest {

    private static final String PAN = "5500001111112222";

    private static ProcessingServerStub server = new ProcessingServerStub();

    @BeforeClass
    public static void start() throws Exception {
        CardTestKit.start(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        CardTestKit.stop(server);
    }

    @Before
    public void clear() {
        CardTestKit.context.screens.clear();
        CardTestKit.context.dialogs.clear();
        CardTestKit.context.menu = 0;
    }

    @Test
    public void paymentChargesTheCardInTheTerminal() throws Exception {
        // the fiscal printer's queue, as the program sets it at start
        final List<CustomData> printed = new CopyOnWriteArrayList<CustomData>();
        TermEnv.setPrinterQueue((PrinterQueue) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrinterQueue.class}, (queue, method, args) -> {
                    if (method.getName().equals("printCustomDocument")) {
                        printed.add((CustomData) args[0]);
                    }
                    return method.getName().equals("getPrinterType") ? PrinterType.Kkm : null;
                }));
        // A balance of 100000 covers the 250.0 payment, which costs 25000.
        TortezaPos.insertCard(PAN, "1111", 100000);
        Processing processing = new Processing();
        Environment env = CardTestKit.payment(CardTestKit.item(710), processing, new Sum(250.0));
        try {
            new PosPaymentModule(CardTestKit.context).startPayment(env, null);
            assertTrue("processing started", processing.done.await(20, TimeUnit.SECONDS));
        } finally {
            // Reset even when the wait fails, so no later test prints into this proxy.
            TermEnv.setPrinterQueue(null);
        }
        // Exactly one document is printed, the cash-in, and it carries the charged sum of 250.0.
        assertEquals(1, printed.size());
        assertEquals("cash-in", printed.get(0).getTemplate());
        assertEquals(new Sum(250.0), printed.get(0).getCustomData().get("sum"));
        assertEquals(100000 - 25000, TortezaPos.getBalance(PAN));
        assertEquals(new Sum(250.0), processing.pack.getSumResult().getCashLess());
        // Masked so that only the first six and last four digits of the card number remain.
        assertEquals("550000******2222", ((InputElement) processing.pack.getPayments().get(0).getData().get("account-client")).getValue());
        assertNotNull(processing.pack.getCashlessData());
    }

    @Test
    public void refusedPaymentShowsTheErrorAndLeaves() throws Exception {
        // A balance of 5000 is less than the 25000 that 250.0 needs, so the payment is refused.
        TortezaPos.insertCard(PAN, "1111", 5000);
        Processing processing = new Processing();
        Environment env = CardTestKit.payment(CardTestKit.item(710), processing, new Sum(250.0));
        new PosPaymentModule(CardTestKit.context).startPayment(env, null);

        // Takes the error dialog's default action, after which the module leaves to menu 1.
        CardTestKit.waitDialog(1).processDefaultActon();
        assertEquals(1, CardTestKit.context.menu);
        // The latch still at 1 shows that processing never started, and the balance is untouched.
        assertEquals(1, processing.done.getCount());
        assertEquals(5000, TortezaPos.getBalance(PAN));
    }
}
