/*
 * Runs a payment through the inherited processing steps, but handles packs whose payment tool is 2
 * or 3 (the code treats these as card payments) by reversing the card operation and closing the
 * card session first. endProcess either calls the inherited end at once, or registers a
 * LocalGuiListener and asks CardModuleStore to close the session. The listener's close callback
 * then resumes the inherited end or, in error mode, calls the ending module. On an online error, a
 * question dialog lets the user return to input or take a full refund through fullPayout. All
 * shared state is the Session pack and the CardModuleStore singleton.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.operation.ProcessingResult;

public class CardRevertProcessingModule extends ObsoleteProcessingModule {

    public CardRevertProcessingModule(ApplicationContext context) {
        super(context);
    }


    @Override
    protected void endProcess() {
        // Tool codes 2 and 3 take the card path. Any other code ends through the inherited logic
        // right away.
        boolean isCard = Session.getInstance().getPack().getPaymentTool() == 2 || Session.getInstance().getPack().getPaymentTool() == 3;

        if (isCard) {
            /*Ждем событий на закрытие сессии*/
            CardModuleStore.getInstance().getEventsProxy().setListener(new LocalGuiListener(context, environment, false));
            CardModuleStore.getInstance().closeSessionSafe(true);
        } else {
            baseEndProcess();
        }

    }

    /* base end process*/
    private void baseEndProcess() {
        // An inner class cannot call super.endProcess of its outer class, so LocalGuiListener
        // reaches the inherited end through this method.
        super.endProcess();
    }

    @Override
    protected boolean onOnlineError(final ProcessingResult pr) {
        // todo переписать обработчик. Выбрать в зависимости от типа платежного средства
        log.info("OnOnlineError in cardRevert");
        log.info("Ask about action");

        // Card data of the first payment is cleared before the user is asked. The pack must hold
        // at least one payment.
        ModuleHelper.clearCardData(Session.getInstance().getPack().getPayments().get(0));

        ru.torteza.gui.screen.popup.dialog.DialogScreen dialog = null;

        // Error text that is not blank is formatted into the localized question. Null or blank
        // text gets the generic message. Both dialogs use the same timeout argument, case set and
        // default Cancel choice.
        if (pr.getErrorText() != null && !pr.getErrorText().trim().isEmpty()) {
            dialog = ComponentFactory.getInstance().createDialog(//
                    ru.torteza.gui.screen.popup.dialog.DialogType.Question, //
                    MessageFormat.format(B.get("Module.processing.online.error.action.text", environment.getLocale()), pr.getErrorText()), //
                    20, DC.cases(17, environment.getLocale()), ru.torteza.gui.screen.popup.dialog.UserCase.Cancel//
            );
        } else {
            dialog = ComponentFactory.getInstance().createDialog(//
                    ru.torteza.gui.screen.popup.dialog.DialogType.Question, //
                    B.get("Module.processing.online.error.action", environment.getLocale()), //
                    20, DC.cases(17, environment.getLocale()), ru.torteza.gui.screen.popup.dialog.UserCase.Cancel//
            );
        }


        dialog.addListener(new ru.torteza.gui.screen.popup.dialog.DialogListener() {
            public void dialogClosed(ru.torteza.gui.screen.popup.dialog.UserCase userCase) {
                // The tool is checked again when the dialog closes. For a card, the operation is
                // reversed and the pack gets an empty SumResult and Keeper before either branch
                // runs.
                boolean cardRevert = Session.getInstance().getPack().getPaymentTool() == 2
                        || Session.getInstance().getPack().getPaymentTool() == 3;

                if (cardRevert) {
                    log.info("Add revert task ");
                    CardModuleStore.getInstance().reverse();
                    Session.getInstance().getPack().setSumResult(new SumResult());
                    Session.getInstance().getPack().setKeeper(new Keeper());
                }
                log.info("User make choise " + userCase);
                // Only Ok returns to the input module. Any other choice, including the default
                // Cancel, goes to fullPayout with the error text.
                if (userCase == UserCase.Ok) {
                    log.info("Go to input module");
                    environment.getInputModule().restore();
                } else {
                    fullPayout(pr.getErrorText(), cardRevert);
                }
            }
        });
        dialog.show(context.getShell());

        // True is returned whatever the user picks. The follow-up happens in dialogClosed.
        return true;
    }

    /**
     * Receives the card session close event. isError selects the next step: the ending module
     * after a refund, or the inherited end process after a normal finish.
     */
    private class LocalGuiListener extends UniversalGuiListener {

        private boolean isError;

        /**
         * @param isError - при закрытии сесии в каком режиме вызывать ending
         */
        public LocalGuiListener(ApplicationContext context, Environment environment, boolean isError) {
            super(context, environment, ObsoleteProcessingModule.log);

            this.isError = isError;
        }

        @Override
        public synchronized void _onClosed() {
            // The method is synchronized on the listener instance, so overlapping close events are
            // handled one at a time.
            log.info("Session closed. Go to ending module");
            if (isError) {
                environment.getEndingModule().end(environment);
            } else {
                baseEndProcess();
            }
        }


    }

    /**
     * <p/>
     * Отменяет платеж и возвращает деньги клиенту: при оплате картой
     * сторнирует операцию и закрывает сессию карты, иначе запускает модуль выдачи
     *
     * @param errorText вероятный текст ошибки онлайн процессинга
     * @param cardRevert платеж был картой
     */
    private void fullPayout(String errorText, boolean cardRevert) {
        Pack pack = Session.getInstance().getPack();

        if (cardRevert) {
            log.info("Make cardRevert ending");
            // Card refund: every amount in the SumResult is a new zero Sum, except the provider
            // fee, which is carried over. The payback type is set to 7.
            pack.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), pack.getProviderFee()));
            pack.setPaybackType(7);

        } else {
            log.info("Make full payout");
            // Cash refund: commission and outputs are zeroed and the whole deposit becomes change.
            // For example, cash 100 plus cashless 50 gives change 150.
            SumResult sr = pack.getSumResult();
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
        }

        // Both branches mark the pack cancelled and zero the first payment's output sum.
        pack.setCancel(true);
        pack.getPayments().get(0).setSumOut(new Sum());

        // The error text is stored under "online-error-text" whenever it is not null, even if it
        // is empty.
        if (errorText != null) {
            pack.getPayments().get(0).getData().put("online-error-text", new InputElement("online-error-text","Error Text", errorText));
        }

        if (cardRevert) {
            pack.setKeeper(new Keeper());
            // A listener in error mode is registered first, so that after the reverse and close,
            // _onClosed sends the flow to the ending module instead of the inherited end.
            CardModuleStore.getInstance().setUserEventInterfaceListener(new LocalGuiListener(context, environment, true));
            CardModuleStore.getInstance().reverse();
            CardModuleStore.getInstance().closeSessionSafe(false);
        } else {
            // For other tools, the refund is handed to the payout module.
            environment.getPayoutModule().startPayout(environment);
        }
    }

}
