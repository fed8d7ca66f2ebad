/*
 * Sells a snack as part of payment processing. If the session pack is not cancelled, has payment
 * type 0, and its first payment's data holds a Snack under "#snack", normal processing is put off:
 * a DispenseTask runs on the task executor and asks the default SnackMachine to dispense. Its
 * onResult cancels the pack when dispensing fails, then hands over to the inherited processing. In
 * every other case the inherited processing runs at once. The session's current pack is the only
 * state shared between the check and the task.
 */
package ru.torteza.module.input.ntssnack;

import java.util.Map;

import i18n.B;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;
import snack.machine.model.Answer.ResNumCntAnswer;

/**
 * Проведение продажи снека: после оплаты автомат выдает снеки из данных платежа ("#snack",
 * "#snack.count"), затем обычное проведение. Если выдачи не было, пакет отменяется.
 */
public class NtsSnackProcessingModule extends ObsoleteProcessingModule {

    public NtsSnackProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment environment) {
        Pack pack = Session.getInstance().getPack();
        Map<String, Object> data = null;
        // Only the first payment is examined. Any earlier condition that fails leaves data null,
        // which sends the pack down the plain inherited path.
        if (!pack.isCancel() && pack.getPaymentType() == 0 && pack.getPayments() != null && !pack.getPayments().isEmpty()) {
            data = pack.getPayments().get(0).getData();
        }
        if (data != null && data.get("#snack") instanceof Snack) {
            Object count = data.get("#snack.count");
            // The count falls back to 1 when "#snack.count" is missing or is not an Integer; for
            // example, a Long 2 still dispenses one snack.
            context.getTaskExecutor().execute(new DispenseTask(environment, (Snack) data.get("#snack"),
                    count instanceof Integer ? (Integer) count : 1));
        } else {
            super._process(environment);
        }
    }

    /**
     * Calls the inherited _process, not this override, so finishing after a dispense does not
     * repeat the snack check.
     */
    private void processNext(Environment environment) {
        super._process(environment);
    }

    private class DispenseTask implements Task {

        private final Environment env;
        private final Snack snack;
        private final int count;

        private DispenseTask(Environment env, Snack snack, int count) {
            this.env = env;
            this.snack = snack;
            this.count = count;
        }

        public String getMessage() {
            return B.get("Request.wait", env.getLocale());
        }

        public Object execute() {
            try {
                log.info("Dispense snack " + snack.getId() + " x " + count);
                // Any exception here is caught below and counts as not dispensed, including an
                // answer array with fewer than two elements.
                ResNumCntAnswer[] res = SnackMachine.getDefaultInstance().dispenseSnack(snack.getId(), count);
                // выдано, если запрос принят и автомат сообщил о падении снека
                return res[0].getResult() == 0 && res[1].getResult() == 0 && res[1].getSnackNumber() == 1;
            } catch (Exception ex) {
                log.error(ex, ex);
                return Boolean.FALSE;
            }
        }

        public void onResult(Object result) {
            // Only Boolean.TRUE counts as success, so a null or FALSE result cancels the pack.
            if (!Boolean.TRUE.equals(result)) {
                ProblemNotifier.notifyProblem("Snack " + snack.getId() + " is not dispensed");
                ModuleHelper.cancelPack(Session.getInstance().getPack());
            }
            // Runs after the optional cancel whatever the outcome, so the pack is always carried
            // through the inherited processing.
            processNext(env);
        }
    }
}
