/*
 * Asks the server for a credit option before regular processing of a bank payment, and records the
 * user's answers as flags in the first payment's data. For a pack that is not cancelled and has
 * payment type 0, _process hands GetUserCases to the task executor. Its execute builds a
 * "get-cred-option" request, and its onResult reads the "cred-option" element from the response.
 * For options 1 to 4, the "cred-prep" and "use-acc" flags are written directly or through one or
 * two chained question dialogs, and then realProcess continues. Any failure goes through
 * showError, whose dialog cancels the pack so the inherited processing runs with the whole income
 * as change.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;

public class ExbankProcessingModule extends ObsoleteProcessingModule {

    /**
     * This logger, named "pay", hides the log field inherited from the base module within this
     * class.
     */
    private Logger log = Logger.getLogger("pay");

    public ExbankProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment env) {
        PackUtility.printPack("ExpressBank pack", Session.getInstance().getPack());
        try {
            // Cancelled packs and other payment types skip the bank request.
            if (!Session.getInstance().getPack().isCancel() && Session.getInstance().getPack().getPaymentType() == 0) {
                context.getTaskExecutor().execute(new GetUserCases(env));
            } else {
                log.info("No need to process payment in bank");
                realProcess(env);
            }
        } catch (Exception e) {
            // If starting the task fails, the pack is cancelled, the problem is reported, and
            // processing still continues with the cancelled pack.
            log.error(e, e);
            cancelPack(Session.getInstance().getPack());
            ProblemNotifier.notifyProblem("Error in ExbankProcessingModule: " + e.getMessage());
            realProcess(env);
        }

    }

    /**
     * Отменяет пакет: вся принятая сумма уходит в сдачу
     */
    private void cancelPack(Pack pack) {
        log.info("Cancel pack");
        // The whole income becomes change and the other amounts are zeroed. For example, income
        // 500 gives change 500 and commission 0. The payback type is then set to 3 and the pack is
        // flagged cancelled.
        SumResult sumResult = pack.getSumResult();
        sumResult.setChange(sumResult.getIncome());
        sumResult.setCommission(new Sum());
        sumResult.setOut(new Sum());
        sumResult.setOutProv(new Sum());
        PackUtility.cancelPackage(pack);
        // The same SumResult object is set back on the pack after PackUtility.cancelPackage runs.
        pack.setSumResult(sumResult);
        pack.setPaybackType(3);
        pack.setCancel(true);
    }

    private void realProcess(Environment env) {
        // Lets the inner classes and dialog listeners call the inherited _process.
        super._process(env);
    }

    /**
     * execute returns either the server response or the ConnectorException. onResult takes that
     * Object and chooses the flow.
     */
    private class GetUserCases implements Task {

        Environment env;

        public GetUserCases(Environment enviroment) {
            env = enviroment;
        }

        @Override
        public Object execute() {
            Map<String, String> form = new HashMap<>();
            // The contract number comes from the first payment's data. Concatenating it with ""
            // turns it into a String.
            form.put("id1", StoreHelper.getElement("contract-no", Session.getInstance().getPack().getPayments().get(0).getData()).getValue() + "");
            // The requested sum is the amount going to the provider, outProv.
            form.put("sum", Session.getInstance().getPack().getSumResult().getOutProv().getSum() + "");
            RequestData rd = new RequestData();
            rd.setFunction("get-cred-option");
            // The service id is narrowed to short to match the request field.
            rd.setIdService((short) Session.getInstance().getPack().getService().getId());
            rd.setParams(form);
            // The provider id is sent only when the service has a provider.
            if (Session.getInstance().getPack().getService().getProvider() != null) {
                rd.setIdProvider(Session.getInstance().getPack().getService().getProvider().getId());
            }
            log.info("Выполняю advanced запрос, параметры: " + rd);
            try {
                return context.getServerConnector().request(rd);
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            log.info("Получен ответ: " + object);

            // A returned exception shows the exception error dialog, which cancels the pack.
            if (object instanceof Exception) {
                showError((Exception) object, B.get("Module.processing.exbank.dialog.exception", env.getLocale()), env);
            } else {
                // Any result that is not an Exception is cast to Response<Data>. The response
                // counts as valid only when both the server and service error codes are 0.
                Response<Data> resp = (Response<Data>) object;
                if (resp.getServerError() == 0 && resp.getServiceError() == 0) {
                    String credOption = null;
                    if (resp.getData() != null && resp.getData().getElements() != null) {
                        final List<InputElement> ie = resp.getData().getElements();
                        credOption = getValue("cred-option", ie);
                    }
                    if (credOption != null) {
                        log.debug("cred-option value: " + credOption);
                        // The option is stored on the first payment before branching. A value that
                        // is not numeric makes parseInt throw here.
                        Session.getInstance().getPack().getPayments().get(0).getData().put("cred-option", new InputElement("cred-option", "cred-option", credOption, credOption, credOption, 0));
                        switch (Integer.parseInt(credOption)) {
                            // Option 1 sets both flags to "0" with no dialog and continues at
                            // once.
                            case 1:
                                Session.getInstance().getPack().getPayments().get(0).getData().put("cred-prep", new InputElement("cred-prep", "cred-prep", "0", "0", "0", 0));
                                Session.getInstance().getPack().getPayments().get(0).getData().put("use-acc", new InputElement("use-acc", "use-acc", "0", "0", "0", 0));
                                realProcess(env);
                                return;
                            // Option 2 sets "use-acc" to "0" and asks only about "cred-prep".
                            case 2:
                                Session.getInstance().getPack().getPayments().get(0).getData().put("use-acc", new InputElement("use-acc", "use-acc", "0", "0", "0", 0));
                                final DialogScreen dialog = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.2", env.getLocale()), "cred-prep", null);
                                context.showDialog(dialog);
                                return;
                            // The second dialog is created first because the first dialog needs a
                            // reference to it. The user answers "cred-prep", then "use-acc", and
                            // then processing continues.
                            case 3:
                                final DialogScreen dialog2 = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.3.2", env.getLocale()), "use-acc", null);
                                final DialogScreen dialog3 = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.3.1", env.getLocale()), "cred-prep", dialog2);
                                context.showDialog(dialog3);
                                return;
                            case 4:
                                final DialogScreen dialog4 = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.4.2", env.getLocale()), "use-acc", null);
                                final DialogScreen dialog5 = createDialog(B.get("Module.processing.exbank.dialog.message.credoption.4.1", env.getLocale()), "cred-prep", dialog4);
                                context.showDialog(dialog5);
                                return;
                            // Any other option value shows the generic error, which cancels the
                            // pack.
                            default:
                                log.info("Wrong cred-option value");
                                showError(null, B.get("Module.processing.exbank.dialog.error.other", env.getLocale()), env);
                                break;
                        }
                    } else {
                        log.debug("cred-option not find in response");
                        showError(null, B.get("Module.processing.exbank.dialog.error.other", env.getLocale()), env);
                    }
                } else {
                    showError(null, B.get("Module.processing.exbank.dialog.error", env.getLocale()), env);
                }
            }
        }

        @Override
        public String getMessage() {
            return B.get("Request.wait", env.getLocale());
        }

        /**
         * Returns the value of the first element whose key matches, or null if no element matches.
         */
        private String getValue(String key, List<InputElement> inputElements) {
            for (InputElement ie : inputElements) {
                if (ie.getKey().equals(key)) {
                    return ie.getValue();
                }
            }
            return null;
        }

        /**
         * Cancel writes "1" under the given key and any other choice writes "0". The chained
         * dialog is then shown, or processing continues if there is none. For example, with option
         * 3, Cancel then Ok gives cred-prep "1" and use-acc "0".
         */
        private DialogScreen createDialog(String message, final String option, final DialogScreen dialog2) {
            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(//
                    DialogType.Question, message, //
                    20, DC.cases(24), UserCase.Ok
            );
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    log.info("User make choise " + userCase);
                    if (userCase == UserCase.Cancel) {
                        Session.getInstance().getPack().getPayments().get(0).getData().put(option, new InputElement(option, option, "1", "1", "1", 0));
                    } else {
                        Session.getInstance().getPack().getPayments().get(0).getData().put(option, new InputElement(option, option, "0", "0", "0", 0));
                    }
                    if (dialog2 != null) {
                        context.showDialog(dialog2);
                    } else {
                        realProcess(env);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Logs the failure and shows an error dialog. However it is closed, the pack is cancelled and
     * the inherited processing runs on that cancelled pack.
     */
    private void showError(Exception ex, String message, final Environment env) {
        if (ex == null) {
            log.error("Ошибка при advanced запросе: " + message);
        } else {
            log.error("Исключение при advanced запросе: " + message, ex);
        }
        log.info("Show dialog with message: " + message);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(//
                DialogType.Error, message, //
                10, DC.cases(1), UserCase.Ok
        );
        dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
                cancelPack(Session.getInstance().getPack());
                realProcess(env);
            }
        });
        context.showDialog(dialog);
    }

}
