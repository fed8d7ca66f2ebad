/*
 * Runs a smart-card payment on the task executor before the parent processing. A pack with a
 * non-empty out sum that is not cancelled and has payment type 0 takes the shared card reader and
 * starts a `ProcessTask`; any other pack goes straight to parent processing. The task passes the
 * out basic sum, plus the optional terminal id, to the shared processor and hands back either its
 * result or the caught exception. `onResult` copies returned elements into the first payment's
 * data and continues. On an `IllegalArgumentException` it shows an error and retries; on any other
 * failure it cancels the pack first. The `crd` and `env` fields are shared between `_process` and
 * the task.
 */
package ru.torteza.module.processing.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdwbridge.sc.CardOperation;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.service.comission.SumResult;

public class SmartCardProcessingModule extends ObsoleteProcessingModule {

    public SmartCardProcessingModule(final ApplicationContext context){
        super(context);
    }

    /**
     * Set in `_process` before the task is submitted; the task and `cardReaderRelease` both use
     * this instance.
     */
    private CardReader crd;
    private Environment env;

    @Override
    protected void _process(Environment env) {
        this.env = env;
        try {
            Pack pack = Session.getInstance().getPack();
            SumResult sumResult = pack.getSumResult();
            if (sumResult != null && sumResult.getOut() != null && !sumResult.getOut().isEmpty() && 
                !pack.isCancel() && pack.getPaymentType() == 0) {

                log.info("Run smartcard payment processing");
                crd = CardProcessorStore.getInstance().getCardReader();
                // Optional entry; when the first payment has no `terminal-id` element this is null
                // and no terminal parameter is sent.
                InputElement tid = (InputElement)pack.getPayments().get(0).getData().get("terminal-id");
                context.getTaskExecutor().execute(new ProcessTask(sumResult.getOut(), tid));
            } else {
                log.info("Run no smartcard payment processing");
                super._process(env);
            }
        } catch (Exception ex) {
            // If setup fails before the task is submitted, the pack is cancelled and parent
            // processing runs at once.
            log.error(ex, ex);
            ProblemNotifier.notifyProblem("Error in smartcard payment processing: "+ex.getMessage());
            ModuleHelper.cancelPack(Session.getInstance().getPack());
            super._process(env);
        }
    }

    /**
     * Lets `ProcessTask` reach this module's parent `_process`; `super` inside the inner class
     * would mean its own superclass.
     */
    private void realProcess(Environment env){
        super._process(env);
    }


    private class ProcessTask implements Task {

        private final Sum out;
        private final InputElement tid;

        private ProcessTask(Sum out, InputElement tid) {
            this.out = out;
            this.tid = tid;
        }

        /**
         * Exceptions are returned rather than thrown so `onResult` can branch on the result's
         * type. For example, an out basic sum of 500 with terminal element value "T1" sends
         * `CardOperation(500, {terminal-id=T1})`.
         */
        public Object execute() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                log.info("Process request");
                int sum = this.out.getBasicSum();
                
                if (tid != null) {
                	params.put("terminal-id", tid.getValue());
                }
                return CardProcessorStore.getInstance().getProcessor().process(crd, new CardOperation(sum, params));
            } catch (Exception ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            log.info("Processing result: " + object);
            if (object instanceof Data) {
                Data data = (Data)object;
                if (data.getElements() != null) {
                    // Each returned element is stored under its own key in the first payment's
                    // data, replacing any earlier value with that key.
                    for (InputElement ie : data.getElements()) {
                        Payment payment = Session.getInstance().getPack().getPayments().get(0);
                        payment.getData().put(ie.getKey(), ie);
                    }
                }
                realProcess(env);
            } else {
                // A rejected card shows an error dialog; closing it submits a new task with the
                // pack's current out sum. Returning here skips `cardReaderRelease`, so the reader
                // stays held for the retry.
                if (object instanceof IllegalArgumentException) {
                    String m = MessageFormat.format(B.get("Module.processing.smartcard.wrongcard", env.getLocale()), ((IllegalArgumentException)object).getMessage());
                    DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(
                            DialogType.Error, m, 10, DC.cases(8, env.getLocale(), new Object()), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            context.getTaskExecutor().execute(new ProcessTask(Session.getInstance().getPack().getSumResult().getOut(), tid));
                        }
                    });
                    context.showDialog(dialog);
                    return;
                }
                // Any other non-`Data` result, including other exceptions, cancels the pack before
                // parent processing continues.
                ModuleHelper.cancelPack(Session.getInstance().getPack());
                realProcess(env);
            }
            // Reached after both the `Data` path and the cancel path, so the card is ejected once
            // processing has been handed on.
            cardReaderRelease();
        }

        public String getMessage() {
            // Uses a wait message keyed by the service id, falling back to the generic wait
            // message when no service-specific text exists.
            return B.get("Request.process.wait." + Session.getInstance().getPack().getService().getId(), env.getLocale(), B.get("Request.process.wait", env.getLocale()));
        }
    }

    /**
     * Ejects the card, disables the device if enabled, then releases it. A `CardReaderException`
     * at any step is logged, and the remaining steps are skipped.
     */
    private void cardReaderRelease(){
        try {
            crd.ejectCard();
            if (crd.isEnabled()) {
                crd.disableDevice();
            }
            crd.release();
        } catch (CardReaderException ex) {
            log.error("Card was not eject. Reason: " + ex.getMessage());
        }

    }
}
