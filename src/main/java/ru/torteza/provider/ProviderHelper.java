/*
 * Checks entered payment data against white and black personal-number lists, and runs online
 * verification of that data through the server connector. The static lookups scan the reference
 * personal numbers in three passes: entries for the service, then entries for the service type,
 * then entries with service 0 and no type. Each pass matches any InputElement value in the form.
 * The verify and forceVerify entry points wrap a single number into a form under key "id1" when
 * needed, then hand a task to the context's task executor. Each task's execute builds request data
 * with the operation sum and commission and calls the connector, returning either its result or
 * the ConnectorException. Its onResult then routes that object to dialogs and listener callbacks.
 */
package ru.torteza.provider;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.InputElementConsts;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ConnectorException;

public class ProviderHelper {

    /**
     * Supplies the task executor, server connector, dialog display and main-menu navigation used
     * by the instance methods and the inner tasks.
     */
    private final ApplicationContext context;

    /**
     * Created and wired to LocalDialogListener in the constructor, so closing it returns to the
     * main menu.
     */
    private final AdvDialog advDialog;

    /**
     * Shared by both task classes and getOperationSum; output goes to the logger named "pay".
     */
    private final Logger log = Logger.getLogger("pay");

    public ProviderHelper(ApplicationContext context) {
        this.context = context;
        advDialog = new AdvDialog();
        advDialog.addListener(new LocalDialogListener());
    }

    /**
     * Returns the commission of the first white-list entry whose number equals the value of any
     * InputElement in the form. It returns null for a null form, an empty or missing list, no
     * match, or a failed reference lookup.
     */
    public static Commission getPersonalCommission(Map<String, Object> form, int serviceId, Short stid) {
        if (form == null) {
            return null;
        }
        try {
            // Any ReferenceException from loading the list is caught below and gives null, the
            // same as no match.
            PersonalNumber[] numbers = ReferenceManager.getInstance().getPersonalNumbers();
            if (numbers != null) {
                for (PersonalNumber pn : numbers) {
                    // Pass one checks white entries tied to exactly this service id; the first
                    // matching entry in list order wins, so list order settles ties within a pass.
                    if (pn.getType() == PersonalNumberType.White &&
                        serviceId == pn.getService()) {
                        for (String key : form.keySet()) {
                            Object obj = form.get(key);
                            if (obj instanceof InputElement) {
                                InputElement ie = (InputElement) obj;
                                if (pn.getNumber().equals(ie.getValue())) {
                                    return pn.getCommission();
                                }
                            }
                        }
                    }
                }
                // Pass two runs only when a service type id is given, and only after pass one
                // found nothing.
                if (stid != null) {
                    for (PersonalNumber pn : numbers) {
                        if (pn.getType() == PersonalNumberType.White && stid.equals(pn.getServiceTypeId())) {
                            for (String key : form.keySet()) {
                                Object obj = form.get(key);
                                if (obj instanceof InputElement) {
                                    InputElement ie = (InputElement) obj;
                                    if (pn.getNumber().equals(ie.getValue())) {
                                        return pn.getCommission();
                                    }
                                }
                            }
                        }
                    }
                }

                // Pass three checks white entries with service 0 and no service type; it runs
                // last, so entries bound to a service or type take precedence.
                for (PersonalNumber pn : numbers) {
                    if (pn.getType() == PersonalNumberType.White &&
                        pn.getService() == 0 &&
                        pn.getServiceTypeId() == null) {
                        for (String key : form.keySet()) {
                            Object obj = form.get(key);
                            if (obj instanceof InputElement) {
                                InputElement ie = (InputElement) obj;
                                if (pn.getNumber().equals(ie.getValue())) {
                                    return pn.getCommission();
                                }
                            }
                        }
                    }
                }

            }
            return null;
        } catch (ReferenceException e) {
            return null;
        }
    }

    /**
     * Wraps the single number as an InputElement under key "id1" and passes a null list so the
     * overload loads the reference list itself.
     */
    public static boolean isUnwantedClient(String number, int serviceId, Short stid) {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id1", new InputElement("id1", "id1", number));
        return isUnwantedClient(null, form, serviceId, stid);
    }

    /**
     * Returns true as soon as any black entry matches, in the same three-pass order as
     * getPersonalCommission; a null form, no list or a ReferenceException all give false. A caller
     * can pass an already loaded list to avoid another reference lookup.
     */
    public static boolean isUnwantedClient(PersonalNumber[] personalNumbers,
                                           Map<String, Object> form, int serviceId, Short stid) {
        if (form == null) {
            return false;
        }
        try {
            PersonalNumber[] numbers = personalNumbers;
            if (numbers == null) {
                numbers = ReferenceManager.getInstance().getPersonalNumbers();
            }
            if (numbers != null) {
                for (PersonalNumber pn : numbers) {
                    if (pn.getType() == PersonalNumberType.Black &&
                        serviceId == pn.getService()) {
                        for (String key : form.keySet()) {
                            Object obj = form.get(key);
                            if (obj instanceof InputElement) {
                                InputElement ie = (InputElement) obj;
                                if (pn.getNumber().equals(ie.getValue())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                if (stid != null) {
                    for (PersonalNumber pn : numbers) {
                        if (pn.getType() == PersonalNumberType.Black && stid.equals(pn.getServiceTypeId())) {
                            for (String key : form.keySet()) {
                                Object obj = form.get(key);
                                if (obj instanceof InputElement) {
                                    InputElement ie = (InputElement) obj;
                                    if (pn.getNumber().equals(ie.getValue())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

                for (PersonalNumber pn : numbers) {
                    if (pn.getType() == PersonalNumberType.Black &&
                        pn.getService() == 0 &&
                        pn.getServiceTypeId() == null) {
                        for (String key : form.keySet()) {
                            Object obj = form.get(key);
                            if (obj instanceof InputElement) {
                                InputElement ie = (InputElement) obj;
                                if (pn.getNumber().equals(ie.getValue())) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
            return false;
        } catch (ReferenceException e) {
            return false;
        }
    }

    /**
     * Uses the same "id1" wrapping as the single-number isUnwantedClient.
     */
    public void forceVerify(Service service, String number, ForceVerifyListener listener, Locale locale, boolean ignoreMMC) {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id1", new InputElement("id1", "id1", number));
        forceVerify(service, form, listener, locale, ignoreMMC);
    }

    /**
     * Unlike verify, this always runs the task, whatever the service's verify type, and reports
     * the raw outcome to the listener.
     */
    public void forceVerify(Service service, Map<String, Object> data, ForceVerifyListener listener, Locale locale, boolean ignoreMMC) {
        context.getTaskExecutor().execute(
                new ForceVerifyTask(service, data, listener, locale, ignoreMMC)
        );
    }

    public void verify(Service service, Commission commission, boolean verify, String number, ProviderHelperListener listener, Locale locale, boolean ignoreMMC) {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id1", new InputElement("id1", "id1", number));
        verify(service, commission, verify, form, listener, locale, ignoreMMC);
    }

    /**
     * Verification runs for Verify and HalfOnline services, and for Optional ones only when the
     * verify flag is set. For example, an Optional service with verify false goes straight to
     * toPayment on the calling thread, with no server call.
     */
    public void verify(Service service, Commission commission, boolean verify, Map<String, Object> data, ProviderHelperListener listener, Locale locale, boolean ignoreMMC) {
        if (service.getVerifyType() == VerifyType.Verify || service.getVerifyType() == VerifyType.HalfOnline
                || (service.getVerifyType() == VerifyType.Optional && verify)) {
            context.getTaskExecutor().execute(
                    new VerifyTask(service, commission, data, listener, locale, ignoreMMC)
            );
        } else {
            listener.toPayment();
        }
    }

    /**
     * Reads the "#sum" entry, which may be a TransactionSum, an InputElement or a Sum; any other
     * type, a missing entry or a badly formatted value gives null.
     */
    private Sum getOperationSum(Map<String, Object> data) {
        Object obj = data.get("#sum");
        Sum operationSum = null;
        if (obj != null) {
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                // Scales the stored amount by its fraction digits: a sum of 12345 with 2 fraction
                // digits gives 12345 × 10^-2 = 123.45.
                operationSum = new Sum(ts.getSum() * Math.pow(10, - ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                // matches requires the whole string to fit the pattern: "150", "150.5" and "150."
                // pass, while "1,50" or "150.505" fall through to logging and a null sum.
                if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    operationSum = new Sum(Double.parseDouble(ie.getValue()));
                } else if (ie.hasFlag(InputElementConsts.PRIVATE)) {
                    log.error("Wrong sum format: " + ie);
                } else {
                    log.error("Wrong sum format: " + ie.getValue());
                }
            } else if (obj instanceof Sum) {
                operationSum = (Sum) obj;
            }
        }
        return operationSum;
    }

    /**
     * Starts from StoreHelper.convertDep of the form and adds Sumpurchase and Commission only when
     * a sum can be read.
     */
    private Map<String, String> getVerifyData(Service service, Commission commission, Map<String, Object> form, boolean ignoreMMC) {
        Map<String, String> data = StoreHelper.convertDep(form);
        Sum operSum = getOperationSum(form);
        if (operSum != null) {
            // The required total comes from CommissionCalculator, given the personal commission,
            // the service commission, the current time, "CASH", ignoreMMC and the session pack's
            // provider fee.
            Sum reqSum = CommissionCalculator.calculate(operSum, commission, service.getCommission(), new Date(),
                    "CASH", ignoreMMC, Session.getInstance().getPack().getProviderFee());
            // The commission is total minus sum, floored at zero: a sum of 100 needing a total of
            // 103 gives 3, while a total of 98 gives 0.
            Sum comm = reqSum.sub(operSum);
            if (comm.getBasicSum() < 0) {
                comm = new Sum();
            }
            data.put("Sumpurchase", String.valueOf(operSum.getBasicSum()));
            data.put("Commission", String.valueOf(comm.getBasicSum()));
        }
        return data;
    }


    /**
     * Runs the verify request through the executor and turns its outcome into dialogs and
     * ProviderHelperListener callbacks.
     */
    private class VerifyTask implements Task {

        private final Service service;

        private final Commission commission;

        private final Map<String, Object> form;

        private final ProviderHelperListener listener;

        private final Locale locale;

        private final boolean ignoreMMC;

        public VerifyTask(Service service, Commission commission, Map<String, Object> form,
                          ProviderHelperListener listener, Locale locale, boolean ignoreMMC) {
            this.service = service;
            this.commission = commission;
            this.form = form;
            this.listener = listener;
            this.locale = locale;
            this.ignoreMMC = ignoreMMC;
        }

        /**
         * A ConnectorException is returned rather than thrown, so onResult tells a failure from a
         * result by the object's type.
         */
        public Object execute() {
            try {
                log.info("Run online request");
                return context.getServerConnector().verify(service, getVerifyData(service, commission, form, ignoreMMC));
            } catch (ConnectorException ex) {
                log.info("Сбой при обмене", ex);
                return ex;
            }
        }

        /**
         * Receives whatever execute returned, logs it, then branches on the service's verify type.
         */
        public void onResult(Object object) {
            log.info("Проверка номера завершилась с результатом: " + object);
            // In HalfOnline mode only NotFound and ProviderPermit stop the payment; every other
            // result type is passed to onVerifyComplete.
            if (service.getVerifyType() == VerifyType.HalfOnline) {
                if (object instanceof VerifyResult) {
                    VerifyResult vr = (VerifyResult) object;
                    if (vr.getResultType() == VerifyResultType.NotFound
                            || vr.getResultType() == VerifyResultType.ProviderPermit) {
                        String message;
                        // With data items, the extended message key is used and the first item's
                        // value fills the format placeholder; otherwise the plain key for the
                        // result type is used.
                        if (vr.getDataItems() != null && vr.getDataItems().length > 0) {
                            message = MessageFormat.format(
                                    B.get("Request.verify.error.extended." + vr.getResultType(), locale),
                                    vr.getDataItems()[0].getValue());
                        } else {
                            message = B.get("Request.verify.error." + vr.getResultType(), locale);
                        }
                        // If no message text is found, no dialog opens and neither listener method
                        // is called.
                        if (message != null) {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                    DialogType.Error, message, 10, DC.cases(1), UserCase.Ok);
                            // Closing the dialog, however it closes, reports onVerifyError.
                            dialog.addListener(new DialogListener() {
                                public void dialogClosed(UserCase userCase) {
                                    listener.onVerifyError();
                                }
                            });
                            context.showDialog(dialog);
                        }
                    } else {
                        listener.onVerifyComplete(vr);
                    }
                } else {
                    // After a connection failure the user chooses: Ok continues with a locally
                    // built Ok result, and any other choice reports onVerifyError.
                    log.error("Сбой при онлайн-запросе", (Exception) object);
                    String message = "Не удалось проверить введенные данные, продолжить платеж?";
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Question, message, 10, DC.cases(24), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            if (userCase == UserCase.Ok) {
                                listener.onVerifyComplete(new VerifyResult(VerifyResultType.Ok));
                            } else {
                                listener.onVerifyError();
                            }
                        }
                    });
                    context.showDialog(dialog);
                }
            } else {
                // For the other verify types only an Ok result completes; any other result or a
                // connection failure ends in an error dialog whose closing calls onVerifyError.
                String message;
                if (object instanceof VerifyResult) {
                    VerifyResult vr = (VerifyResult) object;
                    if (vr.getResultType() == VerifyResultType.Ok) {
                        listener.onVerifyComplete(vr);
                        return;
                    } else {
                        if (vr.getDataItems() != null && vr.getDataItems().length > 0) {
                            message = MessageFormat.format(
                                    B.get("Request.verify.error.extended." + vr.getResultType(), locale),
                                    vr.getDataItems()[0].getValue());
                        } else {
                            message = B.get("Request.verify.error." + vr.getResultType(), locale);
                        }
                    }
                } else {
                    log.error("Сбой при онлайн-запросе", (Exception) object);
                    // Connection failures use a fixed failure message key instead of one built
                    // from a result type.
                    message = B.get("Request.verify.error.Failure", locale);
                }
                if (message != null) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, message, 10, DC.cases(1), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            listener.onVerifyError();
                        }
                    });
                    context.showDialog(dialog);
                }
            }
        }

        /**
         * Waiting text for this task, looked up for the task's locale.
         */
        public String getMessage() {
            return B.get("Request.verify.wait", locale);
        }

    }

    /**
     * Runs the forceVerify request and hands the result or the exception straight to
     * ForceVerifyListener, without dialogs.
     */
    private class ForceVerifyTask implements Task {

        private final Service service;

        private Commission commission;

        private final Map<String, Object> form;

        private final ForceVerifyListener listener;

        private final Locale locale;

        private final boolean ignoreMMC;

        public ForceVerifyTask(Service service, Map<String, Object> form,
                               ForceVerifyListener listener, Locale locale, boolean ignoreMMC) {
            this.service = service;
            this.form = form;
            this.listener = listener;
            this.locale = locale;
            this.ignoreMMC = ignoreMMC;
        }

        public Object execute() {
            try {
                log.info("Запускаю онлайн проверку номера");
                // Builds request data the same way VerifyTask does, but calls the connector's
                // forceVerify.
                return context.getServerConnector().forceVerify(service, getVerifyData(service, commission, form, ignoreMMC));
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            log.info("Проверка номера завершилась с результатом: " + object);
            if (object instanceof VerifyResult) {
                VerifyResult vr = (VerifyResult) object;
                listener.onResult(vr);
            } else {
                // Anything that is not a VerifyResult is treated as the exception caught in
                // execute.
                listener.onException((Exception) object);
            }
        }

        public String getMessage() {
            return B.get("Request.verify.wait", locale);
        }
    }

    /**
     * Attached to advDialog in the constructor; any way that dialog closes sends the application
     * back to the main menu.
     */
    private class LocalDialogListener implements DialogListener {

        public void dialogClosed(UserCase userCase) {
            context.toMainMenu();
        }
    }

    /**
     * Sends a NumberFault event on the calling thread, not through the task executor. The text is
     * the menu item's service name and the number, such as "ServiceName: 12345".
     */
    public void notifyUnknownNumber(MenuItem menuItem, String number) {
        context.getServerConnector().sendEvent(
                new Event(EventType.NumberFault, menuItem.getService().getName() + ": " + number));
    }
    
}
