package ru.torteza.app.html;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.gui.utils.menu.GroupByMenuItemVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.CbcUtil;
import ru.torteza.system.util.PinCodeGenerator;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Application context for the HTML interface. It also observes network, remote, printer and
 * validator status.
 */
public class HtmlConnectorApplicationContext
    implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver,
               ValidatorStatusListener {

    private Logger log;
    private PrinterQueue printerQueue;
    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;
    private Payments payments;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Keeper currentKeeper;
    private CashManager cashManager;
    private boolean enableCashManager;

    private class LocalConnector implements Connector, WebSocketConnectListener {

        ConnectorStateController csController;

        /**
         * Ends the current payment and sends it. With cancel set, the keeper is not taken from the
         * cash manager and the notifier is never called. Returns 4 for an empty keeper, for a
         * failed single operation and when there are no payments. Returns 5 when change is kept in
         * the keeper, and 0 otherwise. Unless cancelled, the notifier gets the same code.
         */
        private int processPayment(boolean cancel, boolean saveChange) {
            if (cancel) {
                log.info("*  Отменили платеж");
            } else {
                log.info("*  Закончили оплату");
                log.info("*  Завершаем прием средств");
                log.info(
                    "*  Сохранение сдачи: " + (saveChange ? "включено" : "отключено"));
                // Only the first call after cash intake was enabled takes the keeper from the cash
                // manager. Clearing the flag makes a repeated call reuse the stored keeper.
                if (enableCashManager) {
                    currentKeeper = cashManager.disable();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                    enableCashManager = false;
                }
            }
            log.info("*  Текущее состояние кошелька:  " + currentKeeper +
                     " сумма = " + (currentKeeper != null ? currentKeeper.getSum().getSum() : null));
            // Nothing was taken in, so the connector state rolls back to load and the menu item is
            // reverted.
            if (currentKeeper == null) {
                log.error("*  Пустой платеж. Возращаем PAYMENT_ERROR.");
                csController.rollback(ConnectorState.load);
                menuItemRevert();
                if (!cancel) {
                    notifier.onProcess(4,
                                       null);
                }
                return 4;
            }
            int checkNumber = printerQueue.getCheckNumber();
            // With this setting, a payment whose keeper holds no cash reuses the check number of
            // the last payment, if there is one.
            if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check",
                                                             false)) {
                Operation lp = Session.getInstance().getLastPayment();
                if (currentKeeper.getCashSum().isEmpty() &&
                    lp != null) {
                    checkNumber = lp.getCheckNumber();
                }
            }
            int idOperation = new HtmlHelper().getIdOperation();
            log.info("*  id-operation=@@" + idOperation +
                     " чек=##" + checkNumber);
            // Получение типа сервиса

            ServiceType st = null;
            // The service type is looked up through the menu only when the item has a service.
            // Otherwise st stays null.
            if (menuItem.getService() != null) {
                GroupByMenuItemVisitor stv = new GroupByMenuItemVisitor(menuItem);
                MenuUtils.processMenu(stv);
                st = stv.getServiceType();
            }
            Service srv = menuItem.getService();
            SumResult sumResult =
                resultPay(currentKeeper,
                          srv,
                          menuItem.getCommission(),
                          menuItem.getService().getMinSum(),
                          sumPurchase,
                          menuItem.isIgnoreMinMaxCommission());
            
            // Если оплата не была распределена (ДивиторСум) распределяем ее на дочерние операции
            Sum divSum = menuItem.getService().getDivideSum();
            Sum os = sumPurchase;
            boolean emptyPayments =
                payments == null || payments.getPayments() == null ||
                payments.getPayments().isEmpty();
            boolean packNotCalculated = true;
            // The output is split only when there is no purchase sum, a dividing sum is set, there
            // is exactly one payment and the payment is not being cancelled.
            if (((os == null) || os.isEmpty()) && divSum != null &&
                !divSum.isEmpty() &&
                !emptyPayments &&
                payments.getPayments().size() == 1 && !cancel) {
                // The calculator splits the output together with its commission. The first result
                // goes into the existing payment, and each further result goes into a new payment
                // carrying the same data. Clearing packNotCalculated stops the group branch from
                // calculating again.
                if (srv.isGroupPaymentDividedCommission()) {
                    PaymentData firstPayment = null;
                    List<SumResult> calculateList =
                        calculateList(currentKeeper,
                                      srv, menuItem.getCommission(),
                                      sumPurchase,
                                      menuItem.isIgnoreMinMaxCommission());
                    for (SumResult sr: calculateList) {
                        if (firstPayment == null) {
                            PaymentData payment =
                                payments.getPayments().get(0);
                            payment.setSum(sr.getOut());
                            payment.setSumСomm(sr.getCommission());
                            firstPayment = payment;
                        } else {
                            PaymentData p = new PaymentData();
                            p.setData(firstPayment.getData());
                            p.setSum(sr.getOut());
                            p.setSumСomm(sr.getCommission());
                            payments.getPayments().add(p);
                        }
                    }
                    packNotCalculated = false;
                } else {
                    Sum totalInput = new Sum(sumResult.getOut());
                    log.info("Общая сумма платежа " + totalInput +
                             ", необходимо разделить на суммы: " + divSum);
                    // Counts how many payments of divSum cover the output, rounding up, then
                    // subtracts the payment that already exists. For an output of 2500 and a
                    // divSum of 1000: 2500 / 1000 = 2, and the remainder of 500 adds one, so there
                    // are 3 payments in all and the loop adds 2 copies.
                    int count =
                        totalInput.getBasicSum() / divSum.getBasicSum();
                    if (!totalInput.divRest(divSum).isEmpty()) {
                        count++;
                    }
                    count--;
                    PaymentData payment = payments.getPayments().get(0);
                    payment.setSum(divSum);
                    for (int i = 0; i < count; i++) {
                        PaymentData payment1 = new PaymentData();
                        payment1.setData(payment.getData());
                        payment1.setSum(divSum);
                        payments.getPayments().add(payment1);
                    }
                    // "consistent" is neither "default" nor "uniform", so the group branch later
                    // fills these payments in order and adds any leftover to the first payment.
                    payments.setDistributionType("consistent");
                }
            }
            // Распределение платежа
            if (payments != null && payments.getPayments() != null &&
                !payments.getPayments().isEmpty()) {
                // A single payment is sent as one operation. Several payments are sent as one
                // group operation with a single check.
                if (payments.getPayments().size() == 1) { // Обычный
                    if (payments.getPayments().get(0).getSum() != null &&
                        !payments.getPayments().get(0).getSum().isEmpty()) {
                        log.info("*  Установлена сумма платежа: " +
                                 payments.getPayments().get(0).getSum());
                    }
                    Operation operation =
                        createOperation(st, idOperation, checkNumber);
                    // This copy is built from the operation before its sum result, pin code or
                    // cancel mark is set. On failure it is cancelled and sent in place of the
                    // operation.
                    Operation eroroperation = new Operation(operation);
                    if (!cancel) {
                        SumResult sr =
                            CommissionCalculator.calculate(currentKeeper.getSum(),
                                                           currentKeeper,
                                                           menuItem.getCommission(),
                                                           menuItem.getService().getMinComm(),
                                                           menuItem.getService().getCommission(),
                                                           sumPurchase,
                                                           menuItem.getService().getMaxSum(),
                                                           null ,
                                                           new java.util.Date(),
                                                           "CASH",
                                                           menuItem.isIgnoreMinMaxCommission(),
                                                           Session.getInstance().getPack().getProviderFee());
                        log.info("*  Финансовый результат: " +
                                 sr);
                        // The keeper is replaced before sending. With saveChange off, the change
                        // becomes a pin code on the operation. With it on, the change becomes
                        // payback in the new keeper.
                        currentKeeper = new Keeper();
                        if (!saveChange) {
                            if (sr.getChange() != null &&
                                !sr.getChange().isEmpty()) {
                                operation.setPinCode(PinCodeGenerator.generate());
                                operation.setPinCodeNominal(sr.getChange());
                            }
                        } else {
                            if (sr.getChange() != null &&
                                !sr.getChange().isEmpty()) {
                                currentKeeper.addPayback(sr.getChange());
                            }
                        }
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                        operation.setSumResult(sr);
                    } else {
                        CbcUtil.cancelOperation(operation);
                    }
                    try {
                        log.info("*  Провожу операци");
                        ProcessingResult result = clientInterface.process(operation);
                        Session.getInstance().setLastPayment(operation);
                        log.info("*  Результат: " +
                                 result);
                        // Any result other than Ok is thrown so that it takes the same cancel path
                        // as an exception from process.
                        if (result.getType() == ProcessingResultType.Ok) {
                            if (result.getDataItems() != null) {
                                // Each returned data item goes into form, views and input elements
                                // under its key. The title falls back to the key when none is set.
                                for (DataItem di :
                                     result.getDataItems()) {
                                    operation.getForm().put(di.getKey(),
                                                            di.getValue());
                                    operation.getViews().put(di.getKey(),
                                                             di.getValue());
                                    if (operation.getTitles().get(di.getKey()) ==
                                        null) {
                                        operation.getTitles().put(di.getKey(),
                                                                  di.getKey());
                                    }
                                    operation.getInputElements().put(di.getKey(),
                                                                     new InputElement(di.getKey(),
                                                                                      operation.getTitles().get(di.getKey()),
                                                                                      di.getValue(),
                                                                                      di.getValue(),
                                                                                      0));
                                }
                            }
                            log.info("*Результат успешный. Печатаю квитанцию");
                            printerQueue.print(operation);
                            // Kept change ends the payment here with 5 and leaves the keeper in
                            // the session. Otherwise the keeper is emptied.
                            if (!cancel && saveChange &&
                                !currentKeeper.getSum().isEmpty()) {
                                log.info("*  Сохраняем сдачу  в размере: " +
                                         currentKeeper.getSum());
                                menuItemRevert();
                                notifier.onProcess(5,
                                                   currentKeeper.getSum());
                                return 5;
                            } else {
                                currentKeeper = new Keeper();
                                Session.getInstance().setCurrentKeeper(currentKeeper);
                            }
                        } else {
                            throw new Exception("Неудалось провести операцию. Результат не ok");
                        }
                    } catch (Exception ex) {
                        // The cancellation is sent and then printed even if sending throws. The
                        // keeper is reset only when the send succeeds.
                        log.info("*  Ошибка проведения",
                                 ex);
                        CbcUtil.cancelOperation(eroroperation);
                        try {
                            clientInterface.process(eroroperation);
                            Session.getInstance().setLastPayment(operation);
                            currentKeeper = new Keeper();
                            Session.getInstance().setCurrentKeeper(currentKeeper);
                        } catch (Exception ex2) {
                        }
                        printerQueue.print(eroroperation);
                        menuItemRevert();
                        if (!cancel) {
                            notifier.onProcess(4,
                                               null);
                        }
                        return 4;
                    }
                } else { // Оплаты пачкой
                    Date date = new Date();
                    GroupOperation go = new GroupOperation();
                    // Unlike idOperation, this id is used as read from the sequence, with no
                    // modulo.
                    int id =
                        SequenceManager.getValueQuietly("operation-id");
                    // The check number is random in 0..31999 unless the old-check setting replaces
                    // it below.
                    int doc = new Random().nextInt(32000);
                    if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check",
                                                                     false)) {
                        Operation lp = Session.getInstance().getLastPayment();
                        if (currentKeeper.getCashSum().isEmpty() &&
                            lp != null) {
                            doc = lp.getCheckNumber();
                        }
                    }
                    go.setFeHash(PaymentHelper.getFeHash());
                    go.setService(menuItem.getService()); 
                    go.setCommission(menuItem.getCommission());
                    go.setIdOperation(id);
                    go.setCheckNumber(doc);
                    go.setSingleCheck(true);
                    go.setKeeper(currentKeeper);
                    go.setDate(date);
                    
                    go.setSumResult(sumResult);
                    if (!cancel) {
                        if (menuItem.getService().isGroupPaymentDividedCommission()) {
                            // Skipped when the divided calculation above already set the sums and
                            // commissions.
                            if (packNotCalculated) {
                                log.debug("*  Результат расчета без распределения: " +
                                          sumResult);
                                List<SumResult> srList =
                                    CommissionCalculator.calculatePackForList(currentKeeper.getSum(),
                                                                              currentKeeper,
                                                                              menuItem.getCommission(),
                                                                              menuItem.getService().getMinComm(),
                                                                              menuItem.getService().getCommission(),
                                                                              getPackSums(payments.getPayments()),
                                                                              menuItem.getService().getDivideSum() !=
                                                                              null &&
                                                                              !menuItem.getService().getDivideSum().isEmpty() ?
                                                                              menuItem.getService().getDivideSum() :
                                                                              menuItem.getService().getMaxSum(),
                                                                              null,
                                                                              null,
                                                                              new java.util.Date(),
                                                                              "CASH",
                                                                              menuItem.isIgnoreMinMaxCommission());

                                // Results are applied to payments by position.
                                for (int i = 0; i < srList.size(); i++) {
                                    payments.getPayments().get(i).setSum(srList.get(i).getOut());
                                    payments.getPayments().get(i).setSumСomm(srList.get(i).getCommission());
                                }
                            }
                        } else {
                            Sum sumPays = null;
                            if ("default".equals(payments.getDistributionType()) &&
                                !payments.getSum().isEmpty()) {
                                sumPays = payments.getSum();
                            }
                            log.debug("*  Результат расчета без распределения: " +
                                    sumResult);
                            Sum sum = new Sum(sumResult.getOut());
                            if (!"uniform".equals(payments.getDistributionType())) {
                                // Payments without a sum are skipped. The others are subtracted
                                // from the output in list order. The first payment that is not
                                // smaller than what remains is cut down to that amount, and the
                                // loop stops once nothing is left. For 1500 over 1000 and 1000,
                                // the first keeps 1000 and the second becomes 500.
                                for (PaymentData p : payments.getPayments()) {
                                    if (p.getSum() == null || p.getSum().isEmpty()) {
                                        continue;
                                    }
                                    if (sum.isEmpty()) {
                                        break;
                                    }
                                    if (sum.compareTo(p.getSum()) > 0) {
                                        sum = sum.sub(p.getSum());
                                    } else {
                                        p.setSum(sum);
                                        sum = new Sum();
                                    }
                                }
                                if (sumResult.getChange() == null) {
                                    sumResult.setChange(new Sum());
                                }
                                // Output left after the fill becomes change when the type is
                                // "default". With any other type it is added to the first payment.
                                // For 2500 over 1000 and 1000, 500 is left.
                                if (!sum.isEmpty()) {
                                    if ("default".equals(payments.getDistributionType())) {
                                        sumResult.setChange(sumResult.getChange()
                                                                     .add(sum));
                                    } else {
                                        payments.getPayments()
                                                .get(0)
                                                .setSum(payments.getPayments()
                                                                .get(0)
                                                                .getSum()
                                                                .add(sum));
                                    }
                                }
                                // Payments that still have no sum are dropped from the pack.
                                List<PaymentData> newPayments = new LinkedList<PaymentData>();
                                for (PaymentData p : payments.getPayments()) {
                                    if (p.getSum() == null || p.getSum().isEmpty()) {
                                        continue;
                                    }
                                    newPayments.add(p);
                                }
                                payments.setPayments(newPayments);
                            } else {
                                // Every payment gets an equal share in basic units, and the
                                // remainder of the integer division goes to the first one. For
                                // 1000 over 3 payments: 333 each with 1 left over, giving 334,
                                // 333, 333. This branch always has at least two payments, so the
                                // divisor is never zero.
                                Sum lSum = new Sum(sum.getBasicSum() / payments.getPayments().size());
                                for (PaymentData p : payments.getPayments()) {
                                    p.setSum(lSum);
                                    sum = sum.sub(lSum);
                                }
                                if (!sum.isEmpty()) {
                                    payments.getPayments()
                                            .get(0)
                                            .setSum(payments.getPayments()
                                                            .get(0)
                                                            .getSum()
                                                            .add(sum));
                                }
                            }
                            log.info("*  Финансовый результат: " +
                                    sumResult);
                        }
                        List<ru.torteza.operation.ChildOperation> opers =
                            new LinkedList<ru.torteza.operation.ChildOperation>();
                        boolean commInChild = false;
                        for (PaymentData p : payments.getPayments()) {
                            Service service = new Service(menuItem.getService());
                            for (InputElement ie : p.getData()) {
                                // The first "name" element with a non-blank title sets the printed
                                // name. It is set on a new Service built from the menu item's
                                // service.
                                if ("name".equals(ie.getKey()) &&
                                    ie.getValueTitle() != null &&
                                    !ie.getValueTitle().trim().isEmpty()) {
                                    service.setPrintName(ie.getValueTitle());
                                    break;
                                }
                            }
                            ChildOperation cho =
                                new ChildOperation(service, p.getSum(), p.getSumСomm(),
                                      null, null);
                            // Переносим данные
                            for (InputElement ie : p.getData()) {
                                // Keys starting with "#" are not carried into the child operation.
                                if (ie.getKey().startsWith("#")) {
                                    continue;
                                }
                                cho.getForm().put(ie.getKey(), ie.getValue());
                                cho.getViews().put(ie.getKey(),
                                                   ie.getValueTitle());
                                cho.getTitles().put(ie.getKey(),
                                                    ie.getKeyTitle());
                                cho.getInputElements().put(ie.getKey(), ie);
                            }
                            opers.add(cho);
                            if (p.getSumСomm() != null &&
                                !p.getSumСomm().isEmpty()) {
                                commInChild = true;
                            }
                        }
                        go.setChildOperations(opers);
                        // The group's own form, views, titles and input elements come from the
                        // first child.
                        go.getForm().putAll(opers.get(0).getForm());
                        go.getViews().putAll(opers.get(0).getViews());
                        go.getTitles().putAll(opers.get(0).getTitles());
                        go.getInputElements().putAll(opers.get(0).getInputElements());
                        // When any child carries a commission, the group result's commission is
                        // set to an empty sum, so the commission appears only on the children.
                        if (commInChild) {
                            go.getSumResult().setCommission(new Sum());
                        }
                        currentKeeper = new Keeper();
                        if (!saveChange) {
                            if (go.getSumResult().getChange() != null &&
                                !go.getSumResult().getChange().isEmpty()) {
                                go.setPinCode(PinCodeGenerator.generate());
                                go.setPinCodeNominal(go.getSumResult().getChange());
                            }
                        } else {
                            if (go.getSumResult().getChange() != null &&
                                !go.getSumResult().getChange().isEmpty()) {
                                currentKeeper.addPayback(go.getSumResult().getChange());
                            }
                        }
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    } else {
                        CbcUtil.cancelOperation(go);
                    }
                    go.setDealer(ModuleHelper.getDealer());
                    go.setServiceType(st);
                    log.info("Multi operation pack " + go);
                    clientInterface.sendGroupOperation(go);
                    Session.getInstance().setLastPayment(go);
                    printerQueue.print(go);
                    if (!cancel && saveChange &&
                        !currentKeeper.getSum().isEmpty()) {
                        menuItemRevert();
                        notifier.onProcess(5,
                                           currentKeeper.getSum());
                        return 5;
                    } else {
                        currentKeeper = new Keeper();
                        Session.getInstance().setCurrentKeeper(currentKeeper);
                    }
                }
            } else {
                // With no payments, the operation is cancelled, sent and printed, and 4 is
                // returned. The keeper is reset only if sending succeeds.
                Operation operation =
                    createOperation(st, idOperation, checkNumber);
                CbcUtil.cancelOperation(operation);
                log.info("*  Выдаем карту сдачи");
                try {
                    clientInterface.process(operation);
                    Session.getInstance().setLastPayment(operation);
                    currentKeeper = new Keeper();
                    Session.getInstance().setCurrentKeeper(currentKeeper);
                } catch (Exception ex) {
                }
                printerQueue.print(operation);
                menuItemRevert();
                if (!cancel) {
                    notifier.onProcess(4, null);
                }
                return 4;
            }
            log.info("<======================================================");
            menuItemRevert();
            if (!cancel) {
                notifier.onProcess(0,
                                   null);
            }
            return 0;
        }

        private class HtmlHelper {

            // получить id операции
            public int getIdOperation() {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
                    id = seq.next();
                } catch (Exception e) {
                }
                // Gives 0..15999 for a non-negative sequence value, and 0 when the sequence cannot
                // be read.
                return id%16000;
            }

        }

    }

}
