package ru.torteza.app.html;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.model.PaymentData;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements ApplicationContext, 
        NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private ClientInterface clientInterface;
    private InterfaceNotifier notifier;
    private Payments payments;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Sum sumRequired;
    private Keeper currentKeeper;
    private Set<CashUnit> cashUnits;
    private Set<CashUnit> coinUnits;
    private CashManager cashManager;
    private boolean enableCashManager;
    private boolean setPersonalComm;
    
    private class LocalConnector implements  Connector, WebSocketConnectListener {
        ConnectorStateController csController;

        @Override
        public void onPayment(Payments payments) {
            try {
                csController.getPrevios();
                csController.go2NewState(ConnectorState.payment);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора."+ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(4369, ex.getMessage());
                return;
            }
            log.info("*  Начало платежа: "+payments);
            //проверка на принадлежность к дочернему сервису
            HtmlConnectorApplicationContext.this.payments = payments;
            if (payments.getIdService()!=menuItem.getService().getId()){
                log.info("*  Введенный номер принадлежит дочернему сервису выбранного пункта меню. "
                        + "Подменяю сервис. Новый сервис: "+payments.getIdService());
                MenuByServiceIdVisitor mv = new MenuByServiceIdVisitor(payments.getIdService());
                MenuUtils.processMenu(mv);
                if (mv.getMenuItem()==null){
                    //если в меню такой сервис не найден
                    clientInterface.sendEvent(new Event(EventType.SoftwareFault, 
                        "html,begin,id-servide="+payments.getIdService()+" - not found"));
                    log.info("*  Возвращаю ошибку: 1");
                    notifier.onlyResultCode(1,"payment");
                    // The state goes back to begin, so the client can start a new payment after
                    // result code 1.
                    csController.rollback(ConnectorState.begin);
                    return;
                } else if (mv.getMenuItem().getService().getChildServices()!=null 
                        && mv.getMenuItem().getService().getChildServices()
                            .contains(payments.getIdService())){
                    // The new Service and MenuItem are built from the found item, and only the
                    // service id is set to the child id. menuItem then points at them for the rest
                    // of this payment.
                    Service currentService = new Service(mv.getMenuItem().getService());
                    MenuItem newMenuItem = new MenuItem(mv.getMenuItem());
                    currentService.setId(payments.getIdService());
                    newMenuItem.setService(currentService);
                    menuItem = newMenuItem;
                    log.info("*  Подмена успешна. Новый сервис: "+menuItem.getService().getId());
                }
            }
            //установка персональной комиссии
            setPersonalComm = false;
            // This is called before the personal commission below can overwrite the commission of
            // menuItem and of its service.
            menuItemBackUp();
            // A personal commission is looked up only for the "single" distribution type. It uses
            // the data of the first payment, so an empty payment list fails here.
            if ("single".equals(payments.getDistributionType())) {
                Commission personal = ProviderHelper.getPersonalCommission(
                        StoreHelper.convertObj(payments.getPayments().get(0).getData()),
                        menuItem.getService().getId(),
                        menuItem.getService().getServiceTypeId());
                if (personal!=null) {
                    log.info("*  Устанавливаю персональную комиссию: "+personal);
                    setPersonalComm = true;
                    menuItem.setCommission(personal);
                    menuItem.getService().setCommission(personal);
                }
            }
            log.info("Комиссия по данному пункту меню: "+menuItem.getCommission());
            log.info("Комиссия по данному сервису: "+menuItem.getService().getCommission());
            //вычисляем минимальную сумму
            Sum minSum = menuItem.getService().getMinSum();
            sumPurchase = payments.getSum();
            log.info("*  Перехожу к экрану оплаты, SumPurchase ="+((sumPurchase==null)?"<не задана>":sumPurchase.toString())
                    +", minimal="+((minSum==null || minSum.isEmpty())?"<не задана>":minSum.toString()));
            // A purchase sum below the service minimum is raised to it: sum 50 with minimum 100
            // becomes 100. A null or empty sum is left as it is.
            if (minSum==null || sumPurchase==null || sumPurchase.isEmpty() || sumPurchase.compareTo(minSum)>=0) {
                //do nothing
            } else {
                //значит sumPurchase меньше минимума
                log.info("*  Исправляю минимальную сумму платежа");
                sumPurchase=minSum;
                log.info("*  SumPurchase ="+((sumPurchase==null)?"<не задана>":sumPurchase.toString())
                        +", minimal="+((minSum==null || minSum.isEmpty())?"<не задана>":minSum.toString()));
            }
            //необходимую сумму пока не расчитываем
            sumRequired=null;
            //и вычисляей сумму на основании данных первичного платежа
            List<Sum> packSums = getPackSums(payments.getPayments());
            // Branch order matters. Divided commission over pack sums comes first, then divided
            // commission over divideSum, and both apply only when no sum was given. An explicit
            // sum comes next, and the minimum sum is the last fallback below.
            if ( menuItem.getService().isGroupPaymentDividedCommission()
                    && packSums!=null 
                    && (sumPurchase==null || sumPurchase.isEmpty())
                    ) {
                // для сервиса с делением внесенной суммы
                // для платежа с дополнительными платежами
                // платеж без указанной суммы
                sumRequired = CommissionCalculator.calculate(
                    packSums, menuItem.getCommission(),
                    menuItem.getService().getCommission(),
                    new Date(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission()
                    , Session.getInstance().getPack().getProviderFee()); 
            } else if (menuItem.getService().isGroupPaymentDividedCommission()
                    && menuItem.getService().getDivideSum()!=null && !menuItem.getService().getDivideSum().isEmpty()
                    && (sumPurchase==null || sumPurchase.isEmpty())
                    ) {//значит сервис с делением внесенной суммы
                // платеж без указанной суммы
                sumRequired = CommissionCalculator.calculate(
                        minSum, menuItem.getService().getDivideSum(),
                        menuItem.getCommission(),
                        menuItem.getService().getCommission(),
                        new Date(),
                        "CASH",
                        menuItem.isIgnoreMinMaxCommission(), 
                        Session.getInstance().getPack().getProviderFee());
            } else if (sumPurchase!=null && !sumPurchase.isEmpty()){         
                sumRequired = CommissionCalculator.calculate(sumPurchase,
                    menuItem.getCommission(),
                    menuItem.getService().getCommission(),
                    new Date(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission()
                    , Session.getInstance().getPack().getProviderFee()); 
            }
            //если расчитывать еще не с чего - расчитываем как для миниммальной суммы
            if (sumRequired==null && minSum!=null && !minSum.isEmpty()) {
                sumRequired = CommissionCalculator.calculate(minSum,
                    menuItem.getCommission(),
                    menuItem.getService().getCommission(),
                    new Date(),
                    "CASH",
                    menuItem.isIgnoreMinMaxCommission()
                    , Session.getInstance().getPack().getProviderFee()); 
            }
            if (sumRequired!=null) {
                log.info("*  Сумма необходимая к внесению: "+sumRequired);
            }
            // ожидание внесения суммы
            Date now = new Date();
            // Both unit sets share one timestamp, so they are chosen for the same moment.
            cashUnits = PaymentHelper.getAllowedUnits(menuItem, 3, now);
            coinUnits = PaymentHelper.getAllowedUnits(menuItem, 4, now);
            notifier.onlyResultCode(0,"payment");
            // When no required sum could be calculated, the client gets "0".
            notifier.onSumRequired(sumRequired==null?"0":sumRequired.toString()); 
            // An existing keeper is reused, so money already in it stays counted for this payment.
            if (currentKeeper==null){
                currentKeeper = new Keeper();
            }
            // The pack gets one Payment per PaymentData, and only their data is set here.
            Pack p = new Pack();
            p.setService(menuItem.getService());
            p.setCommission(menuItem.getCommission());
            List<Payment> ps = new LinkedList<>();
            for (PaymentData pd: payments.getPayments()){
                Payment pmt = new Payment();
                pmt.setData(StoreHelper.convertObj(pd.getData()));
                ps.add(pmt);
            }
            p.setPayments(ps);
            Session.getInstance().setCorrectPack(p);
            Session.getInstance().setCurrentKeeper(currentKeeper);
            log.info("Влключаем прием купюр. Текущее состояние кошелька: "+currentKeeper);
            cashManager.enable(currentKeeper,
                    menuItem.getService().getMaxSum(),
                    cashUnits, coinUnits, new ContextKeeperListener(),
                    65535, false);   
            // The flag is set only after enable returns. If enable throws, it stays as it was.
            enableCashManager=true;
        }

        @Override
        public void onFinish(boolean saveChange, Integer distribute) {
            try {
                // The previous state is kept so that an invalid distribution can roll back to it.
                ConnectorState buf = csController.getPrevios();
                csController.go2NewState(ConnectorState.finish);
                // The distribution is checked only when change is kept and a distribution sum is
                // given. Otherwise the payment goes straight to processPayment.
                if (saveChange && distribute!=null){
                    if (!canPay(currentKeeper, menuItem.getService(),
                            menuItem.getCommission(),
                            menuItem.getService().getMinSum(),
                            new Sum(distribute),
                            menuItem.isIgnoreMinMaxCommission())){
                        // The logged interval runs from sumRequired to the smaller of the service
                        // maximum and the sum now in the cash manager. For example, a maximum of
                        // 1000 with 300 inserted gives an upper bound of 300.
                        log.error("*  Сумма распределения платежа = "+new Sum(distribute)
                                +". Сумма распределения некорректна. Допустимый интервал [ "
                                +sumRequired+" , "+new Sum(Math.min(menuItem.getService().getMaxSum().getBasicSum(),
                                        cashManager.current().getSum().getBasicSum()))+" ]");
                        csController.rollback(buf);
                        notifier.onProcess(6, 
                                cashManager.current().getSum());
                        return;
                    } else {
                        log.info("*  Сумма распределения платежа = "+new Sum(distribute)
                                +". Сумма распределения корректна.");
                        //производим распределение
                        payments.getPayments().get(0).setSum(new Sum(distribute));
                        sumPurchase=new Sum(distribute);
                    }
                }
                int result = processPayment(false, saveChange);
                // With result 5 the connector stays in the finish state. Every other result moves
                // it to load.
                if (result!=5)
                    csController.go2NewState(ConnectorState.load);
            } catch (ConnectorStateController.WrongMethodInvocation ex) {
                log.error("Не удалось изменить состояние коннектора."+ex.getMessage());
                clientInterface.sendEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
                notifier.onError(4369, ex.getMessage());
            }            
        }
    }

}
