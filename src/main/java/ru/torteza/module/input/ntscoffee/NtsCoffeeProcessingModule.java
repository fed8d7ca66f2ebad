/*
 * Runs the coffee machine for a paid drink before the inherited processing of the session's pack.
 * _process looks for a Drink under "#coffee.drink" in the first payment's data. Without one, it
 * goes straight to the inherited _process; with one, it starts PrepareTask. PrepareTask's onResult
 * cancels the pack on failure and then, in either outcome, continues with the inherited processing
 * through processNext.
 */
package ru.torteza.module.input.ntscoffee;

import java.util.Map;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import i18n.B;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;

/**
 * Проведение продажи напитка: после оплаты автомат готовит напиток из данных платежа
 * ("#coffee.drink"), затем обычное проведение. Если напиток не приготовлен, пакет отменяется.
 */
public class NtsCoffeeProcessingModule extends ObsoleteProcessingModule {

    public NtsCoffeeProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment environment) {
        Pack pack = Session.getInstance().getPack();
        Drink drink = null;
        // A drink is taken only from a pack that is not cancelled, has payment type 0 and has at
        // least one payment. A pack with any other payment type skips the machine entirely.
        if (!pack.isCancel() && pack.getPaymentType() == 0 && pack.getPayments() != null && !pack.getPayments().isEmpty()) {
            Map<String, Object> data = pack.getPayments().get(0).getData();
            if (data != null && data.get("#coffee.drink") instanceof Drink) {
                drink = (Drink) data.get("#coffee.drink");
            }
        }
        if (drink == null) {
            super._process(environment);
        } else {
            context.getTaskExecutor().execute(new PrepareTask(environment, drink));
        }
    }

    /**
     * Gives PrepareTask a way to run this module's inherited _process.
     */
    private void processNext(Environment environment) {
        super._process(environment);
    }

    private class PrepareTask implements Task {

        private final Environment env;
        private final Drink drink;

        private PrepareTask(Environment env, Drink drink) {
            this.env = env;
            this.drink = drink;
        }

        public String getMessage() {
            return B.get("Module.input.coffee.prepare.wait", env.getLocale());
        }

        public Object execute() {
            try {
                log.info("Prepare drink: " + drink);
                CoffeeMachine cm = CoffeeMachine.getDefaultInstance();
                cm.prepareDrink(drink);
                // ждем окончания приготовления
                return cm.getStatus();
            } catch (Exception ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        public void onResult(Object result) {
            if (result instanceof Exception) {
                ProblemNotifier.notifyProblem("Error on prepare drink: " + ((Exception) result).getMessage());
                // The pack is cancelled before processNext, so the inherited processing then runs
                // on a cancelled pack.
                ModuleHelper.cancelPack(Session.getInstance().getPack());
            } else {
                log.info("Drink prepared: " + result);
            }
            processNext(env);
        }
    }
}
