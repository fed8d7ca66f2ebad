/*
 * Counts the gifts earned by the session's current pack and, if there are any, dispenses them. It
 * then replaces the session pack with a gift pack of payment type 1. That pack keeps the service,
 * the commission and the first payment's data, but all its sums are empty. The ending module is
 * set to PresentGiftEndingModule before the gift pack goes to processing. With no gift, control
 * passes straight to the completive module.
 */
package ru.torteza.module.present;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.module.ending.PresentGiftEndingModule;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;

/**
 * Подарки за платеж: при раздатчике подарков за каждые полные "стоимость подарка" зачисленной
 * суммы выдается подарок, выдача проводится подарочным платежом (тип 1, без сумм) и кончается
 * экраном подарка. Без подарка - к завершающему модулю.
 */
public class MainPresentModule implements PresentModule {

    /**
     * Upper bound on gifts for one payment; for example, a basic sum of 1,000,000 at cost 1 still
     * gives 100.
     */
    private static final int MAX_PRESENTS = 100;

    private final ApplicationContext context;
    private final Logger log = Logger.getLogger("pay");

    public MainPresentModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void takePresent(Environment environment) {
        int count = getPresentCount(Session.getInstance().getPack());
        if (count <= 0) {
            environment.getCompletiveModule().start(environment);
            return;
        }
        log.info("Give presents: " + count);
        // Dispenser.getInstance() is known to be non-null here, because getPresentCount returned a
        // positive count.
        Dispenser.getInstance().givePresent(count);

        Pack prev = Session.getInstance().getPack();
        Pack gift = new Pack();
        gift.setPaymentType(1);
        gift.setService(prev.getService());
        gift.setCommission(prev.getCommission());
        Payment payment = new Payment();
        payment.setSumOut(new Sum());
        // When the paid pack has no payments, the new payment keeps its own data.
        payment.setData(prev.getPayments().isEmpty() ? payment.getData() : prev.getPayments().get(0).getData());
        gift.getPayments().add(payment);
        gift.setKeeper(new Keeper());
        gift.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), null));
        // From here on the paid pack is no longer the session's pack.
        Session.getInstance().setPack(gift);
        // Set before process so that processing of the gift pack ends in the gift module.
        environment.setEndingModule(new PresentGiftEndingModule(context));
        environment.getProcessingModule().process(environment);
    }

    /**
     * Число подарков за платеж: зачисленная сумма / стоимость подарка (0 без раздатчика, для
     * отмененного и подарочного платежа).
     */
    private int getPresentCount(Pack pack) {
        Dispenser dispenser = Dispenser.getInstance();
        // Cancelled packs, packs whose payment type is not 0 (the gift pack included), and packs
        // without a credited out sum earn nothing.
        if (dispenser == null || pack == null || pack.isCancel() || pack.getPaymentType() != 0
                || pack.getSumResult() == null || pack.getSumResult().getOut() == null) {
            return 0;
        }
        int cost = dispenser.getPresentCost(1);
        // Also keeps the division below from dividing by zero.
        if (cost <= 0) {
            return 0;
        }
        // Integer division: a basic sum of 2500 at cost 1000 gives 2 gifts, and 999 at cost 1000
        // gives 0.
        return Math.min(MAX_PRESENTS, pack.getSumResult().getOut().getBasicSum() / cost);
    }
}
