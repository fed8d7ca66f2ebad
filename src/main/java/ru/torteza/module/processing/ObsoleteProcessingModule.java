/*
 * Turns the session's current pack into an Operation or a GroupOperation, sends it for processing,
 * and then moves the session on to printing, payout, ending or reinit. _process sends a pack with
 * one payment, or with an empty out sum, as a single flagged Operation. That Operation goes inline
 * to the fraud queue or server connector, or for online processing to a ProcessTask run on the
 * task executor. A pack with several payments goes through convert into a GroupOperation. Most
 * paths end in processingFinished, which merges server data, cancels and re-sends failed
 * operations, and keeps leftover change in the session before endProcess picks the next module.
 * The environment field set by _process is read by all later steps, including the asynchronous
 * task callbacks.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.ChequeGenerator;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.PinCodeGenerator;
import ru.torteza.system.util.ThreadUtil;

public class ObsoleteProcessingModule extends BaseProcessingModule {

    /**
     * Shared generator for document and check numbers; every use is nextInt(32000), so values fall
     * in 0..31999.
     */
    private static final Random random = new Random();    

    protected static final Logger log = Logger.getLogger("pay");

    /**
     * Replaced on every _process call and read afterwards by processingFinished, endProcess and
     * ProcessTask callbacks, which may run after the task completes.
     */
    protected Environment environment;

    public ObsoleteProcessingModule(ApplicationContext context) {
        super(context);
    }
    
    /**
     * Entry point for the processing step; the pack is read from Session rather than from the
     * environment argument.
     */
    @Override
    protected void _process(Environment environment) {
        this.environment = environment;
        // The banner statistic is recorded once, and the key is then removed from the init data so
        // the same map cannot report it again.
        if (environment.getInitData() != null) {
            Object bannerId = environment.getInitData().get("#bannerId");
            if (bannerId instanceof Integer) {
                AppEnvironment.getInstance().addAdvEvent((Integer) bannerId, AdvStatisticType.BannerShowAndPayment);
                environment.getInitData().remove("#bannerId");
            }
        }
        // Card module listeners are cleared when the store is initialised; any Throwable here is
        // swallowed so payment processing still goes ahead.
        try {
            if (CardModuleStore.getInstance().isInit()) {
                CardModuleStore cmStore = CardModuleStore.getInstance();
                cmStore.setCashRequireListener(null);
                cmStore.setBankCashRequireListener(null);
            }
        } catch (Throwable t) {
            // do nothing
        }
        Pack pack = Session.getInstance().getPack();
        // Cleared here; processingFinished sets it again only when the result is null.
        pack.setUnknownProcessResult(false);
        // The single branch is also taken for several payments when the total out sum is empty,
        // and then only the first payment is used.
        if (pack.getPayments().size() == 1 || pack.getSumResult().getOut().isEmpty()) {
            log.info("Process single pack operation");
            Payment payment = pack.getPayments().get(0);
            int id = SequenceManager.getValueQuietly("operation-id");
            // The sequence value is reduced modulo 32000; for example 70005 becomes 6005.
            payment.setId(id % 32000);
            // With the old-check option on, a pack with no cash sum reuses the last operation's
            // check number if one exists; otherwise, and with the option off, a random number is
            // drawn.
            if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false)) {
                Operation lp = Session.getInstance().getLastPayment();
                if (pack.getKeeper().getCashSum().isEmpty() && lp != null) {
                    payment.setDoc(lp.getCheckNumber());
                } else {
                    payment.setDoc(random.nextInt(32000));
                }
            } else {
                payment.setDoc(random.nextInt(32000));
            }
            payment.setDate(new Date());
            PackUtility.printPack("Processing pack", pack);
            Operation operation = new Operation();
            operation.setFeHash(PaymentHelper.getFeHash());
            operation.setService(pack.getService());
            operation.setCommission(pack.getCommission());
            operation.setIdOperation(payment.getId());
            operation.setCheckNumber(payment.getDoc());
            operation.setDate(payment.getDate());
            operation.setDealer(environment.getDealer());
            operation.setPoint(environment.getPoint());
            operation.setPaymentSystem(environment.getPaymentSystem());
            operation.setServiceType(environment.getServiceType());
            operation.setPaymentTool(pack.getPaymentTool());
            operation.setCashlessData(pack.getCashlessData());
            operation.setPaybackType(pack.getPaybackType());
            operation.setChangeDispenseError(pack.isChangeDispenseError());
            operation.setFraudControlRule(pack.getFraudControlRule());
            if (pack.getCbc() != null) {
                operation.setPinCode(pack.getCbc().getPincode());
                operation.setPinCodeNominal(pack.getCbc().getNominal());
            }
            operation.setLocale(environment.getLocale());
            // Each input element is copied into the four per-key maps: raw value, displayed value,
            // key title and the element itself.
            for (InputElement ie : StoreHelper.clear(payment.getData()).values()) {
                operation.getForm().put(ie.getKey(), ie.getValue());
                operation.getViews().put(ie.getKey(), ie.getValueTitle());
                operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
                operation.getInputElements().put(ie.getKey(), ie);
            }
            // The complex cheque format adds a cheque_number element taken from the cheque
            // generator.
            if (AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
                operation.getInputElements().put("cheque_number", 
                        new InputElement("cheque_number", "cheque_number", 
                        ChequeGenerator.getInstance().getChequeNumber()));
            }
            // A zero-amount pack gets a sum result whose six sums are all zero, plus an empty
            // keeper, and the pack's own sum result is replaced too, so processingFinished later
            // sees no change.
            if (pack.isZeroAmount()) {
                Sum s0 = new Sum();
                SumResult voidSumResult = new SumResult(s0, s0, s0, s0, s0, s0, null);
                operation.setSumResult(voidSumResult);
                operation.setKeeper(new Keeper());
                pack.setSumResult(voidSumResult);
            } else {
                // Copies the pack's sums, but takes the out amount from the payment instead of the
                // pack.
                SumResult sr = pack.getSumResult();
                SumResult sumResult = new SumResult(sr.getCash(), sr.getCashLess(), payment.getSumOut(), sr.getOutProv(), sr.getCommission(), sr.getChange(), 
                        sr.getProviderFee());
                operation.setSumResult(sumResult);
                operation.setKeeper(pack.getKeeper());
            }
            // operation flag bits collected from the environment, service and pack state
            int flags = 0;
            // A printer error always sets the not-printed flag and adds the SMS-check flag only
            // for paper-require code 4; code 3 adds SMS-check whether or not the printer failed.
            if (environment.isPrinterError()) {
                flags |= Operation.FLAG_DOC_NOT_PRINTED;
                if (pack.getService().getPaperRequire().shortValue() == 4) {
                    flags |= Operation.SEND_SMS_CHECK;
                }
            }
            if (pack.getService().getPaperRequire().shortValue() == 3) {
                flags |= Operation.SEND_SMS_CHECK;
            }
            if (pack.getService().isFiscalService()) {
                flags |= Operation.FLAG_FISCAL_PAYMENT;
            }
            ProcessingType processingType = pack.getService().getProcessingType();
            if (processingType == ProcessingType.Online || processingType == ProcessingType.HalfOnline) {
                flags |= Operation.FLAG_ONLINE_PAYMENT;
            }
            if (pack.isFraud()) {
                flags |= Operation.FLAG_FRAUD_BLOCKING;
            }
            if (pack.isZeroAmount()) {
                flags |= Operation.FLAG_ZERO_AMOUNT;
            }
            if (pack.isFixedSum()) {
                flags |= Operation.FLAG_PAYMENT_FIXED_SUM;
            }
            if (pack.isUndrawnFundsSum()) {
                flags |= Operation.FLAG_UNDRAWN_FUNDS;
            }
            // The SMS agreement flag is set only when the "sms-agree" entry is an InputElement
            // whose value is exactly "1".
            Object smsAgreeKeyObj = payment.getData().get("sms-agree");
            if (smsAgreeKeyObj instanceof InputElement) {
                InputElement ie = (InputElement) smsAgreeKeyObj;
                if ("1".equals(ie.getValue())) {
                    flags |= Operation.FLAG_SMS_AGREE;
                }
            }
            operation.setChange(pack.getChange());
            SumResult sumRes = operation.getSumResult();
            // With an empty out and payback type 5, the change becomes the out sum, and provider
            // out, commission and change are zeroed. For example, cash 100 with change 100 becomes
            // out 100 with change 0. The pack receives the same sums and the change keeper is
            // emptied.
            if (sumRes.getOut().isEmpty() && pack.getPaybackType() == 5) {
                flags |= Operation.FLAG_SAFE_SERVICE;
                log.info("Set payment to safe change service");
                operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), 
                        new Sum(), new Sum(), null));
                operation.setCommission(new Commission(1));
                operation.setChange(new Keeper());
                pack.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), null));
            }
            // The session's change date is carried only when the keeper holds a virtual sum.
            if (!operation.getKeeper().getVirtualSum().isEmpty() && Session.getInstance().getChangeDate() != null) {
                operation.setChangeDate(Session.getInstance().getChangeDate());
            }
            operation.setFlags(flags);
            // The online route needs online processing, no fraud, and bit 0x100 clear in the
            // collected flags, so flags must be complete before this test.
            if (ModuleHelper.isOnlineProcessing(pack) && !pack.isFraud() && (flags & 0x100) == 0) {
                // Undrawn-funds packs are processed synchronously; a ConnectorException becomes a
                // null result, which processingFinished treats as unknown and cancels.
                if (pack.isUndrawnFundsSum()) {
                    try {
                        processingFinished(context.getServerConnector().process(operation), operation);
                    } catch (ConnectorException ex) {
                        log.error("Error on processing payment", ex);
                        processingFinished(null, operation);
                    }
                } else {
                    log.info("Run online payment processing");     
                    // A PIN is generated only when there is no cashback card, payout is PIN-only
                    // and the change is not empty; the PIN nominal equals that change.
                    if (pack.getCbc() == null && ModuleHelper.isPINPayoutOnly(pack) && !operation.getSumResult().getChange().isEmpty()) {
                        operation.setPinCode(PinCodeGenerator.generate());
                        operation.setPinCodeNominal(operation.getSumResult().getChange());
                    }
                    // The online-start flag and the last payment are stored and the session
                    // flushed before the task is queued; processingFinished later clears the flag.
                    Session.getInstance().setOnlinePaymentStart(true);
                    Session.getInstance().setLastPayment(operation);
                    Session.getInstance().flush();
                    // _process returns here without a result; ProcessTask.onResult continues the
                    // flow once the request finishes.
                    context.getTaskExecutor().execute(new ProcessTask(operation, environment.getLocale()));
                }
            } else {
                log.info("Run offline processing: " + operation.getSumResult());
                // The fraud queue is used when it exists and the service processing type is null
                // or Offline, or the out sum is empty with no undrawn funds; otherwise the server
                // connector is called directly.
                if (context.getFraudQueue() != null && (pack.getService().getProcessingType() == null 
                        || pack.getService().getProcessingType() == ProcessingType.Offline
                        || (operation.getSumResult().getOut().isEmpty() && !pack.isUndrawnFundsSum()))) {
                    processingFinished(context.getFraudQueue().putOperation(operation), operation);
                } else {
                    try {
                        processingFinished(context.getServerConnector().process(operation), operation);
                    } catch (ConnectorException ex) {
                        log.error("Error on processing payment", ex);
                        processingFinished(null, operation);
                    }
                }
            }
        } else {
            // All payments in a multi-payment pack share one timestamp before conversion.
            Date date = new Date();
            for (Payment p : Session.getInstance().getPack().getPayments()) {
                p.setDate(date);
            }
            GroupOperation go = convert(Session.getInstance().getPack());
            go.setDealer(environment.getDealer());
            go.setLocale(environment.getLocale());
            go.setServiceType(environment.getServiceType());
            // Only the undrawn-funds flag is applied to a group operation.
            int flags = 0;
            if (pack.isUndrawnFundsSum()) {
                flags |= Operation.FLAG_UNDRAWN_FUNDS;
            }
            go.setFlags(flags);
            log.info("Multi operation pack " + go);
            if (context.getFraudQueue() != null && (pack.getService().getProcessingType() == null
                    || pack.getService().getProcessingType() == ProcessingType.Offline
                    || (go.getSumResult().getOut().isEmpty() && !pack.isUndrawnFundsSum()))) {
                context.getFraudQueue().putGroupOperation(go);
            } else {
                context.getServerConnector().sendGroupOperation(go);
            }
            // The group path reports an Ok result unconditionally, so processingFinished never
            // takes its cancel branch for a group.
            processingFinished(new ProcessingResult(ProcessingResultType.Ok), go);
        }
    }
    
    /**
     * Completes processing: null means the outcome is unknown (connector error or a non-result
     * object from the task), and any non-Ok type means the operation was rejected.
     */
    protected void processingFinished(ProcessingResult result, Operation operation) {
        log.info("Processing result: " + result);
        Session.getInstance().setOnlinePaymentStart(false);
        Pack pack = Session.getInstance().getPack();
        if (result != null && result.getType() == ProcessingResultType.Ok) {
            Session.getInstance().setPaymentAddedToQueue(true);
            // Returned data items overwrite form and view values under their keys; a missing title
            // defaults to the key itself.
            if (result.getDataItems() != null) {
                for (DataItem di : result.getDataItems()) {
                    String key = di.getKey();
                    String value = di.getValue();
                    operation.getForm().put(key, value);
                    operation.getViews().put(key, value);
                    if (operation.getTitles().get(key) == null) {
                        operation.getTitles().put(key, key);
                    }
                    operation.getInputElements().put(key, new InputElement(key, operation.getTitles().get(key), value, value, 0));
                }
            }
            // For online PIN-only payout without a card, the pack's change is zeroed and a
            // CashBackCard is built from the operation's PIN and change sum.
            if (pack.getCbc() == null && ModuleHelper.isOnlineProcessing(pack) && ModuleHelper.isPINPayoutOnly(pack)) {
                if (pack.getSumResult() != null) {
                    pack.getSumResult().setChange(new Sum(0));
                }
                if (operation.getPinCode() != null) {
                    pack.setCbc(new CashBackCard(operation.getPinCode(), operation.getSumResult().getChange()));
                }
            }
        } else {
            if (result == null) {
                operation.setUnknownProcessResult(true);
                pack.setUnknownProcessResult(true);
            }
            // Отмена операции
            log.info("Cancel operation");
            // The cancel variant depends on the pack: online PIN-only without a card, payout to be
            // saved, or the plain cancel.
            if (pack.getCbc() == null && ModuleHelper.isOnlineProcessing(pack) && ModuleHelper.isPINPayoutOnly(pack)) {
                CbcUtil.cancelOnlineOperationWithPIN(operation, pack);
            } else if (ModuleHelper.toSavePayout(pack)) {
                CbcUtil.cancelOperationToSave(operation);
            } else {
                CbcUtil.cancelOperation(operation);
            }
            // Отправка на сервер
            log.error("Save it to queue");
            try {
                // The cancelled operation is back-dated by 240 seconds before being sent; a
                // failure here is only logged and the flow still reaches printing.
                operation.setLastProcess(System.currentTimeMillis() - 240 * 1000);
                context.getServerConnector().process(operation);
                Session.getInstance().setPaymentAddedToQueue(true);
            } catch (Exception ex) {
                log.error("Error on save payment", ex);
            }
        }
    
        // Выставление отпечатка последней операции в модуле печати
        environment.setPrintOperation(operation);
    
        // Payment type 1 skips all change bookkeeping and does not update the last payment or
        // pack.
        if (pack.getPaymentType() != 1) {
            // Определение оставшегося кипера для сдачи
            Keeper change = operation.getChange();
            // Payback types 1 and 2, a missing sum result, or an empty computed change all mean no
            // change is kept.
            if (pack.getPaybackType() == 1 
                    || pack.getPaybackType() == 2) {
                change = null;
            }
            if (pack.getSumResult() == null || pack.getSumResult().getChange().isEmpty()) {
                change = null;
            }
            if (change != null && !change.getSum().isEmpty()) {
                Session.getInstance().setChangeDate(operation.getDate());
                // The PIN nominal is subtracted from the change keeper's sum; for example, change
                // 150 with a PIN of 100 leaves a keeper of 50 and clears the queued flag, while
                // change 100 with a PIN of 100 clears the keeper and date.
                Sum chs = change.getSum();
                if (operation.getPinCodeNominal() != null) {
                    chs = chs.sub(operation.getPinCodeNominal());
                }
                if (!chs.isEmpty()) {
                    Keeper k = new Keeper();
                    k.addPayback(chs);
                    Session.getInstance().setCurrentKeeper(k);
                    Session.getInstance().setPaymentAddedToQueue(false);
                    log.info("Проставляю в кипер сумму сдачи. Снимаю флаг добавления в очередь платежей");
                } else {
                    Session.getInstance().setChangeDate(null);
                    Session.getInstance().setCurrentKeeper(null);
                }
            } else {
                Session.getInstance().setChangeDate(null);
                Session.getInstance().setCurrentKeeper(null);
            }
            Session.getInstance().setLastPayment(operation);
            Session.getInstance().setLastPack(pack);
        }
        
        endProcess();
        
    }
    
    /**
     * Picks the next module: three cases skip printing and go to reinit or ending, and every other
     * case prints.
     */
    protected void endProcess() {
        Pack pack = Session.getInstance().getPack();
        int paybackType = pack.getPaybackType();
        int paymentType = pack.getPaymentType();
        // Payment type 2 with payback type 3 or 6 skips printing whether or not a card is present.
        if (paymentType == 2 && (paybackType == 3
                || paybackType == 6)) {
            log.info("Skip printing");
            // Reinit is used when the pack counts as online processing regardless of outcome;
            // otherwise the ending module runs.
            if (ModuleHelper.isOnlineProcessingIgnoreOutcome(pack)) {
                environment.getReinitModule().process(environment);
            } else {
                environment.getEndingModule().end(environment);
            }
        } else if (paymentType == 2 && (paybackType == 2
                && pack.getCbc() == null)) {
            log.info("Skip printing");
            if (ModuleHelper.isOnlineProcessingIgnoreOutcome(pack)) {
                environment.getReinitModule().process(environment);
            } else {
                environment.getEndingModule().end(environment);
            }
        } else if (AppDefaults.getInstance().getBooleanProperty("processing.print.canceled", false)
                && pack.isCancel() && paybackType != 1
                && pack.getCbc() == null) {
            log.info("Skip printing");
            if (ModuleHelper.isOnlineProcessingIgnoreOutcome(pack)) {
                environment.getReinitModule().process(environment);
            } else {
                environment.getEndingModule().end(environment);
            }
        } else {
            environment.getPrintModule().print(environment);
        }
    }
    
    /**
     * Builds a group from the pack's payments; it needs at least one payment, because the group's
     * maps are copied from the first child.
     */
    private GroupOperation convert(Pack pack) {

        // The group id and document number are drawn once and shared with the first child.
        int id = SequenceManager.getValueQuietly("operation-id") % 32000;
        int doc = random.nextInt(32000);

        Date date = new Date();
        GroupOperation go = new GroupOperation();
        go.setFeHash(PaymentHelper.getFeHash());
        List<ChildOperation> opers = new LinkedList<ChildOperation>();
        boolean commInChild = false;
        boolean isFirst = true;
        for (Payment p : pack.getPayments()) {
            Service service = new Service(pack.getService());
            Object name = p.getData().get("name");
            if (name instanceof InputElement) {
                InputElement ie = (InputElement) name;
                // A child's print name comes from the payment's "name" element only when its value
                // title is not blank.
                if (ie.getValueTitle() != null && !ie.getValueTitle().trim().isEmpty()) {
                    service.setPrintName(ie.getValueTitle());
                }
            }
            ChildOperation cho;
            // Without print-by-one, each child after the first draws a fresh id and document
            // number; with print-by-one, children get null id and number and the group is marked
            // as a single check.
            if (!pack.isPrintByOne()) {
                if (isFirst) {
                    cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), id, doc);
                    isFirst = false;
                } else {
                    cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), SequenceManager.getValueQuietly("operation-id") % 32000, random.nextInt(32000));
                }
            } else {
                cho = new ChildOperation(service, p.getSumOut(), p.getSumСomm(), null, null);
            }

            for (InputElement ie : StoreHelper.clear(p.getData()).values()) {
                cho.getForm().put(ie.getKey(), ie.getValue());
                cho.getViews().put(ie.getKey(), ie.getValueTitle());
                cho.getTitles().put(ie.getKey(), ie.getKeyTitle());
                cho.getInputElements().put(ie.getKey(), ie);
            }
            opers.add(cho);
            // If any child carries a non-empty commission, the group's sum result commission is
            // set to zero after the loop.
            if (p.getSumСomm() != null && !p.getSumСomm().isEmpty()) {
                commInChild = true;
            }
        }

        go.setChildOperations(opers);
        go.setService(pack.getService());
        go.setCommission(pack.getCommission());
        go.setIdOperation(id);
        go.setCheckNumber(doc);
        go.setSingleCheck(pack.isPrintByOne());
        go.setKeeper(pack.getKeeper());
        go.getForm().putAll(opers.get(0).getForm());
        go.getViews().putAll(opers.get(0).getViews());
        go.getTitles().putAll(opers.get(0).getTitles());
        go.getInputElements().putAll(opers.get(0).getInputElements());
        go.setDate(date);
        go.setChange(pack.getChange());
        go.setSumResult(pack.getSumResult());
        if (pack.getCbc() != null) {
            go.setPinCode(pack.getCbc().getPincode());
            go.setPinCodeNominal(pack.getCbc().getNominal());
        }
        if (commInChild) {
            go.getSumResult().setCommission(new Sum());
        }
        return go;
    }

    /**
     * Hook for online errors: returning true means the error was handled and onResult does nothing
     * more; this class returns false, so the dialog or full payout follows.
     */
    protected boolean onOnlineError(ProcessingResult pr) {
        return false;
    }

    /**
     * Runs the online request through the task executor: execute does the network calls and
     * onResult reacts to what it returns.
     */
    private class ProcessTask implements Task {
            
        /**
         * Up to 5 ping attempts, 1 second apart, with no retry once more than 5 seconds have
         * passed since the first.
         */
        private static final int ATTEMPTS = 5;
        private static final int TIMEOUT = 5;

        private final Operation operation;

        private final Locale locale;
        
        public ProcessTask(Operation operation, Locale locale) {
            this.operation = operation;
            this.locale = locale;
        }
        
        @Override
        public Object execute() {

            try {
                long time = System.currentTimeMillis();
                // Only the Online type is pinged first; HalfOnline goes straight to process. For
                // example, a ping that fails after 1.2 s sleeps and retries, while the fifth
                // failure returns the exception.
                if (operation.getService().getProcessingType() == ProcessingType.Online) {
                    for (int i = 0; i < ATTEMPTS; i++) {
                        try {
                            log.info("Pre-process request. Attempt " +  (i + 1));
                            context.getServerConnector().ping();
                            log.info("Ping successed");
                            break;
                        } catch (ConnectorException ex) {
                            if (i != ATTEMPTS -1 && System.currentTimeMillis() - time <= TIMEOUT * 1000L) {
                                ThreadUtil.sleep(1000);
                            } else {
                                // A returned exception is not a ProcessingResult, so onResult
                                // passes null to processingFinished and the operation is
                                // cancelled.
                                return ex;
                            }
                        }
                    }
                }
                log.info("Process request");
                return context.getServerConnector().process(operation);
            } catch (ConnectorException ex) {
                log.error(ex, ex);
                return ex;
            }

        }

        @Override
        public void onResult(Object object) {
            log.info("Processing result: " + object);
            if (object instanceof ProcessingResult) {
                final ProcessingResult pr = (ProcessingResult)object;
                if (pr.getType() == ProcessingResultType.Ok) {
                    processingFinished((ProcessingResult) object, operation);
                } else if (!onOnlineError(pr)) {
                    log.info("Ask about action");
                    // A pack with cashless data cannot return to input, so it always gets a full
                    // payout.
                    if (Session.getInstance().getPack().getCashlessData() != null) {
                        log.info("It's card payment, cant to back");
                        fullPayout(pr.getErrorText());
                    } else {
                        String errorText = pr.getErrorText();
                        String msg;
                        // The error text is included in the message only when it is non-blank.
                        if (errorText != null && !errorText.trim().isEmpty()) {
                            msg = MessageFormat.format(B.get("Module.processing.online.error.action.text", locale), errorText);
                        } else {
                            msg = B.get("Module.processing.online.error.action", locale);
                        }
                        // Cancel is the default choice; Ok restores the input module, and any
                        // other choice leads to a full payout.
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, msg, 20, 
                                DC.cases(17, environment.getLocale()), UserCase.Cancel);
                        dialog.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
                                log.info("User make choise " + userCase);
                                if (userCase == UserCase.Ok) {
                                    log.info("Go to input module");
                                    environment.getInputModule().restore();
                                } else {
                                    fullPayout(pr.getErrorText());
                                }
                            }
                        });
                        dialog.show(context.getShell());
                    }
                }
            } else {
                processingFinished(null, operation);
            }
        }
        
        /**
         * Cancels the pack and returns all paid money as change; for example, cash 500 with
         * cashless 0 gives change 500 and out 0. The error text is stored on the first payment,
         * and the payout module takes over without calling processingFinished.
         */
        private void fullPayout(String errorText) {
            log.info("Make full payout");
            SumResult sr = Session.getInstance().getPack().getSumResult();

            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
            Payment firstPayment = Session.getInstance().getPack().getPayments().get(0);
            firstPayment.setSumOut(new Sum());
            if (errorText != null) {
                firstPayment.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
            }
            environment.getPayoutModule().startPayout(environment);
        }
        
        /**
         * Localized wait text shown while the task runs.
         */
        @Override
        public String getMessage() {
            return B.get("Request.process.wait", locale);
        }

    }
}
