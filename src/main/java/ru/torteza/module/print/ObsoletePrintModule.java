/*
 * Decides whether a payment receipt is printed, sends it to the printer queue and then always
 * passes control to the environment's ending module. _print(Environment) reads the session pack,
 * its service, the print operation and the printer's last status. From these it picks a branch:
 * skip, print, or ask through a question dialog whose answer arrives later in a listener. The
 * environment is kept in a field so the deferred _print(boolean) can reach it. Before printing,
 * the operation is copied without non-printed input elements, and a group operation is either
 * split into single operations or sent as one group.
 */
package ru.torteza.module.print;

import i18n.B;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public class ObsoletePrintModule extends BasePrintModule {

    private final Logger log = LoggerId.PAY;
    /**
     * Answer preselected in the print dialog. A Module.print.dialog.default setting equal to
     * cancel, in any letter case, gives Cancel; any other value, or no setting, gives Ok.
     */
    private final UserCase defaultUserCase;
    /**
     * When true, packs with payment type 1 are never printed; this check comes before the dialog
     * branches.
     */
    private final boolean noPrintGiftPayment;

    public ObsoletePrintModule(ApplicationContext context) {
        super(context);

        AppDefaults appDefaults = AppDefaults.getInstance();
        this.defaultUserCase = appDefaults.getStringValue("Module.print.dialog.default", "ok")
                .equalsIgnoreCase("cancel")
                ? UserCase.Cancel
                : UserCase.Ok;
        this.noPrintGiftPayment = appDefaults.getBooleanProperty("Module.present.gift-payment.no-print", false);
    }
    /**
     * Shared between the entry point and the deferred _print(boolean). A new print call before the
     * dialog closes replaces it, so one print is expected at a time.
     */
    private Environment environment;

    @Override
    protected void _print(Environment environment) {
        this.environment = environment;

        Pack pack = Session.getInstance().getPack();
        Operation printOperation = environment.getPrintOperation();

        Service srv = pack.getService();

        // Paper end is known only from the last cached status; a null status counts as paper
        // present.
        boolean isPaperEnd = false;
        PrinterStatus lastStatus = context.getPrinterQueue().getLastStatus();
        if (lastStatus != null && lastStatus.isPaperEnd()) {
            isPaperEnd = true;
        }

        // With Module.print.skip-void on and the paper out, an operation whose sum result has a
        // null or empty out amount is skipped without printing or asking.
        if (AppDefaults.getInstance().getBooleanProperty("Module.print.skip-void", false)
                && isPaperEnd
                && printOperation != null
                && printOperation.getSumResult() != null
                && (printOperation.getSumResult().getOut() == null || printOperation.getSumResult().getOut().isEmpty())) {
            _print(false);
        } else if (srv.getPrintCheckDialog() == null) {
            if (pack.getCbc() != null //Кэшбек будет напечатан всегда
                    || (printOperation != null && printOperation.getPinCodeNominal() != null)) {
                log.info("Print without ask");

                _print(true);
            } else {
                _print(false);
            }
        } else if (printOperation != null
                && (printOperation.getFlags() & Operation.SEND_SMS_CHECK) > 0) {
            _print(false);            
        } else if (noPrintGiftPayment && Session.getInstance().getPack().getPaymentType() == 1) {
            log.info("Gift payment print disabled");
            _print(false);

        } else if (srv.getPrintCheckDialog() == null
                || (pack.isCancel()
                && pack.getPaybackType() == 3)) {
            _print(false);
            
        } else if (srv.getPrintCheckDialog()
                && pack.getCbc() == null
                && (printOperation == null || printOperation.getPinCodeNominal() == null)
                && pack.getPaymentType() == 0) {
            log.info("Ask about printing, default case: " + defaultUserCase);
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    B.get("Module.print.confirm", environment.getLocale()),
                    20,
                    DC.cases(13, environment.getLocale()),
                    defaultUserCase);

            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    log.info("User make choise " + userCase);
                    // Only an explicit Ok prints. Cancel or any other case skips printing, and the
                    // ending module runs either way.
                    _print(UserCase.Ok == userCase);
                }
            });

            dialog.show(context.getShell());

        }
        else {
            log.info("Print invoice without ask");

            _print(true);            
        }
    }

    /**Печать чека.
     * Если указано - нужно печатать, то отправляет чек в принтер.
     * После выполнения передаем управление завершающему модулю.
     * 
     * @param canPrint true - если нужно напечатать чек, false - соответственно нет
     */
    private void _print(boolean canPrint) {
        if (canPrint) {

            // Works on the result of copyOperation, which drops non-printed input elements before
            // anything reaches the printer.
            Operation operation = copyOperation(environment.getPrintOperation());
            log.info("Print operation: " + operation + ", " + (operation == null ? null : operation.getSumResult()));

            if (operation instanceof GroupOperation) {
                // When isPrintByOne is false the group is split into one receipt per child. When
                // it is true, a single group receipt is sent with the children's commissions
                // summed.
                if (!Session.getInstance().getPack().isPrintByOne()) {
                    List<Operation> ops = convertGroupToSigleList((GroupOperation) operation);

                    for (Operation op : ops) {
                        context.getPrinterQueue().print(op);
                    }
                } else {
                    context.getPrinterQueue().printGroup(prepareGroupOperation((GroupOperation) operation));
                }
            } else if (operation != null) {
                context.getPrinterQueue().print(operation);
            }
        } else {
            log.info("Skip printing");
        }
        
        // Runs on every path, including when nothing was printed or the operation was null, so the
        // payment flow always continues.
        environment.getEndingModule().end(environment);
    }

    /** Конвертация групповой операции в несколько одиночных операций
     * 
     * @param go - групповая операция
     * @return - список операций (ровно столько же, сколько и дочерних операций)
     */
    private List<Operation> convertGroupToSigleList(GroupOperation go) {
        List<Operation> ops = new LinkedList<Operation>();

        boolean isFirst = true;

        // Cash still to distribute. Children draw from it in order until it runs out, and the rest
        // of each amount counts as cashless.
        Sum cashSum = go.getKeeper().getCashSum();

        Sum commTotal = new Sum();

        for (ChildOperation co : go.getChildOperations()) {
            if (co.getCommission() != null) {
                commTotal = commTotal.add(co.getCommission());
            }
        }

        // Group commission above the children's own total goes to the first child. Example: group
        // commission 30 and children with 10 and 15 give commAdd 5, so the first child's
        // commission becomes 15.
        Sum commAdd = new Sum();
        if (go.getSumResult().getCommission().compareTo(commTotal) > 0) {
            commAdd = go.getSumResult().getCommission().sub(commTotal);            
        }

        for (ChildOperation co : go.getChildOperations()) {
            Operation op = new Operation();

            op.setFeHash(go.getFeHash());
            op.setService(go.getService());
            op.setCommission(go.getCommission());

            op.setIdOperation(co.getIdOperation() == null ? 0 : co.getIdOperation().intValue());
            op.setCheckNumber(co.getCheckNumber() == null ? 0 : co.getCheckNumber().intValue());

            op.getForm().putAll(co.getForm());
            op.getViews().putAll(co.getViews());
            op.getTitles().putAll(co.getTitles());
            op.getInputElements().putAll(ModuleHelper.clearNotPrinted(co.getInputElements()));

            op.setDate(go.getDate());
            op.setChange(go.getChange());

            Sum comm = co.getCommission() == null ? new Sum() : co.getCommission();
            Sum change;

            // Only the first child carries the PIN code, its nominal, the group's change and the
            // extra commission; later children get zero change.
            if (isFirst) {
                op.setPinCode(go.getPinCode());
                op.setPinCodeNominal(go.getPinCodeNominal());

                change = go.getSumResult().getChange();
                comm = comm.add(commAdd);

                isFirst = false;
            } else {
                change = new Sum();
            }

            // The receipt amount is outcome plus commission plus change. Example: with cash 100, a
            // first child with in 70 gets cash 70, leaving 30; a second child with in 50 gets cash
            // 30 and cashless 20, leaving 0.
            Sum in = co.getSumOutcome().add(comm).add(change);
            Sum cash;
            if (in.compareTo(cashSum) <= 0) {
                cash = new Sum(in);
            } else {
                cash = new Sum(cashSum);
            }

            cashSum = cashSum.sub(cash);

            Sum cashless = in.sub(cash);

            // Each single receipt gets its own keeper, holding one CashBackCard built from 0 and
            // the full in amount.
            Keeper keeper = new Keeper();
            keeper.addCashBackCard(new CashBackCard(0, in));

            op.setKeeper(keeper);

            // The child's sum outcome fills both middle amount arguments, and the provider fee is
            // taken from the group unchanged.
            op.setSumResult(new SumResult(
                    cash,
                    cashless,
                    co.getSumOutcome(),
                    co.getSumOutcome(),
                    comm,
                    change,
                    go.getSumResult().getProviderFee()));

            ops.add(op);
        }

        return ops;
    }

    /**
     * Returns a new group made by the copy constructor, carrying the children's summed
     * commissions, or the given group unchanged when that sum is empty.
     */
    private GroupOperation prepareGroupOperation(GroupOperation go) {
        Sum commTotal = new Sum();

        for (ChildOperation co : go.getChildOperations()) {
            if (co.getCommission() != null) {
                commTotal = commTotal.add(co.getCommission());
            }
        }

        if (!commTotal.isEmpty()) {
            GroupOperation res = new GroupOperation(go);
            res.setChildOperations(go.getChildOperations());
            // The group's own commission is replaced by the children's total, not added to it.
            res.getSumResult().setCommission(commTotal);

            return res;
        } else {
            return go;
        }
    }

    /**
     * Returns a new Operation or GroupOperation built from the input, with non-printed input
     * elements removed from it and, for a group, from each child. A null input gives null.
     */
    private Operation copyOperation(Operation printOperation) {
        if (printOperation instanceof GroupOperation) {
            GroupOperation go = new GroupOperation(printOperation);

            // The filtered map is taken before clear() empties the original, then copied back in.
            Map<String, InputElement> inputElements = ModuleHelper.clearNotPrinted(go.getInputElements());
            go.getInputElements().clear();
            go.getInputElements().putAll(inputElements);

            if (go.getChildOperations() != null) {

                for (ChildOperation co : go.getChildOperations()) {
                    inputElements = ModuleHelper.clearNotPrinted(co.getInputElements());
                    co.getInputElements().clear();
                    co.getInputElements().putAll(inputElements);
                }
            }

            return go;
        } else if (printOperation != null) {
            Operation op = new Operation(printOperation);

            Map<String, InputElement> inputElements = ModuleHelper.clearNotPrinted(op.getInputElements());
            op.getInputElements().clear();
            op.getInputElements().putAll(inputElements);

            return op;
        }
        
        return null;
    }
}
