package ru.torteza.app.html;

import i18n.B;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.Payments;
import ru.torteza.app.html.connector.model.ReferencesAdapter;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.module.input.admin.AdminListener;
import ru.torteza.module.input.admin.LogListener4Connector;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.MenuItemStub;
import ru.torteza.srv.connector.ws.stub.MenuStub;
import ru.torteza.srv.connector.ws.stub.PointOptionsStub;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.ServiceTypeStub;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

/**
 * Passes terminal events, such as network, printer and validator status, to the HTML interface
 * through the notifier.
 */
public class HtmlConnectorApplicationContext implements ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener {

    private Logger log;
    private PrinterQueue printerQueue;
    private InterfaceNotifier notifier;
    private Payments payments;
    private TerminalState currentState;
    private MenuItem menuItem;
    private Sum sumPurchase;
    private Keeper currentKeeper;
    private ServerUser menuUser;
    private LogListener4Connector logListener;
    private int currentModule;

    private class LocalConnector implements Connector, WebSocketConnectListener {

        @Override
        public void onCanDistribute(int sum) {
            // The sum from the interface is the operation amount, and the service minimum is the
            // lower bound.
            Sum distribute = new Sum(sum);
            boolean canPay = canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());
            SumResult sr = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), distribute, menuItem.isIgnoreMinMaxCommission());
            // The notifier receives the basic sums of the keeper, the outgoing amount, the
            // commission and the change.
            notifier.onCanDistribute(canPay, currentKeeper.getSum().getBasicSum(), sr.getOut().getBasicSum(), sr.getCommission().getBasicSum(), sr.getChange().getBasicSum());
        }

        @Override
        public void getMobileProvider(String number) {
            // The provider id found for the number is passed on as is.
            Integer serviceId = FederalNumberValidator.getInstance().getProvider(number);
            log.info("Номер сервиса по емкостям: " + serviceId);
            notifier.onMobileService(serviceId);
        }

        private boolean canPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return false;
            }
            SumResult sr = resultPay(keeper, service, commission, min, operationSum, ignoreMMC);
            // Payable only when something goes out and the outgoing sum reaches min.
            return !sr.getOut().isEmpty() && sr.getOut().compareTo(min) >= 0;
        }

        /**
         * Returns null when there is no keeper. Otherwise the result is computed for the current
         * date with the "CASH" label.
         */
        private SumResult resultPay(Keeper keeper, Service service, Commission commission, Sum min, Sum operationSum, boolean ignoreMMC) {
            if (keeper == null) {
                return null;
            }
            // Pack calculation runs only for group payments with divided commission when no
            // explicit sum is given. The whole keeper sum is then split using the pack sums of the
            // current payments.
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                // The divide sum falls back to the service maximum when it is null or empty.
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return ru.torteza.app.CommissionCalculator.calculatePack(
                        keeper.getSum(),
                        keeper, commission,
                        service.getMinComm(),
                        service.getCommission(), getPackSums(payments.getPayments()),
                        divSum,
                        service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        ignoreMMC);
            } else {
                // This branch reads the ignore flag from the current menu item rather than from
                // ignoreMMC, and adds the provider fee of the session pack.
                return ru.torteza.app.CommissionCalculator.calculate(
                        keeper.getSum(),
                        keeper,
                        commission,
                        service.getMinComm(),
                        service.getCommission(),
                        operationSum, service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        HtmlConnectorApplicationContext.this.menuItem.isIgnoreMinMaxCommission(),
                        Session.getInstance().getPack().getProviderFee());
            }
        }

        /**
         * Uses the same branch rule as resultPay, but returns the results as a list.
         */
        private List<SumResult> calculateList(Keeper keeper, Service service, Commission commission, Sum operationSum, boolean ignoreMMC) {
            if (service.isGroupPaymentDividedCommission() && (operationSum == null || operationSum.isEmpty())) {
                Sum divSum = (service.getDivideSum() != null && !service.getDivideSum().isEmpty()) ? service.getDivideSum() : service.getMaxSum();
                return ru.torteza.app.CommissionCalculator.calculatePackForList(
                        keeper.getSum(),
                        keeper, commission,
                        service.getMinComm(),
                        service.getCommission(), getPackSums(payments.getPayments()),
                        divSum,
                        service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        ignoreMMC);
            } else {
                SumResult calculate = ru.torteza.app.CommissionCalculator.calculate(
                        keeper.getSum(),
                        keeper,
                        commission,
                        service.getMinComm(),
                        service.getCommission(),
                        operationSum, service.getMaxSum(),
                        null,
                        new Date(),
                        "CASH",
                        HtmlConnectorApplicationContext.this.menuItem.isIgnoreMinMaxCommission(),
                        Session.getInstance().getPack().getProviderFee());

                // The single result is wrapped so both branches return a list. singletonList is
                // immutable.
                return Collections.singletonList(calculate);
            }
        }

        /**
         * Returns null for null refs. Point options and the menu are set only when present, and
         * menu types are converted through loadChildTypes.
         */
        private ReferencesAdapter convert(ReferenceManager refs) {
            if (refs == null) {
                return null;
            }
            ReferencesStub rs = new ReferencesStub();
            rs.setVersion(refs.getVersion());
            rs.setDealer(refs.getDealer());
            rs.setPoint(refs.getPoint());
            rs.setServiceOptions(refs.getServiceOptions());
            rs.setMenuItemStates(refs.getMenuItemStates());
            rs.setBanners(refs.getBanners());
            rs.setCheckAdvs(refs.getCheckAdvs());
            rs.setAuth(refs.getAuth());
            rs.setUpdateOptions(refs.getUpdateOptions());
            rs.setBank(refs.getBank());
            rs.setPaymentSystem(refs.getPaymentSystem());
            rs.setServerAddresses(refs.getServerAddresses());
            rs.setSecretMenuUsers(refs.getServerUsers());
            rs.setPersonalNumbers(refs.getPersonalNumbers());

            if (refs.getPointOptions() != null) {
                PointOptionsStub pos = new PointOptionsStub(refs.getPointOptions());
                rs.setPointOptions(pos);
            }
            if (refs.getMenu() != null) {
                MenuStub menuStub = new MenuStub();
                menuStub.setIclass(refs.getMenu().getIclass());
                menuStub.setIface(refs.getMenu().getIface());
                if (refs.getMenu().getTypes() != null) {
                    ServiceTypeStub st[] = new ServiceTypeStub[refs.getMenu().getTypes().length];
                    int i = 0;
                    for (ServiceType sts : refs.getMenu().getTypes()) {
                        st[i] = new ServiceTypeStub();
                        loadChildTypes(sts, st[i]);
                        i++;
                    }
                    menuStub.setTypes(st);
                }
                rs.setMenuItems(menuStub);
            }
            log.info("refs=" + rs);
            return new ReferencesAdapter(rs);
        }

        /**
         * Copies one type and recurses into its child types, so the recursion depth follows the
         * type tree.
         */
        public void loadChildTypes(ServiceType from, ServiceTypeStub to) {
            to.setId(from.getId());
            to.setImage(from.getImage());
            to.setLangs(from.getLangs());
            to.setName(from.getName());
            to.setInvitation(from.getInvitation());
            to.setSortOrder(from.getSortOrder());
            to.setHotkeyPosition(from.getHotkeyPosition());
            to.setScreenType(from.getScreenType());
            to.setDesc(from.getDesc());
            to.setBlocked(from.getBlocked());

            // Missing menu items or child types become empty arrays, so the stub never carries
            // null arrays.
            MenuItemStub[] mItems = new MenuItemStub[0];
            if (from.getMenuItems() != null) {
                mItems = new MenuItemStub[from.getMenuItems().length];
                for (int j = 0; j < mItems.length; j++) {
                    mItems[j] = new MenuItemStub();
                    mItems[j].setIdMenuItem(from.getMenuItems()[j].getIdMenuItem());
                    mItems[j].setCommission(from.getMenuItems()[j].getCommission());
                    mItems[j].setHotKey(from.getMenuItems()[j].isHotKey());
                    mItems[j].setVerify(from.getMenuItems()[j].isVerify());
                    mItems[j].setSpecialButton(from.getMenuItems()[j].isSpecialButton());
                    mItems[j].setSortOrder(from.getMenuItems()[j].getSortOrder());
                    mItems[j].setService(from.getMenuItems()[j].getService());
                    mItems[j].setHotkeyPosition(from.getMenuItems()[j].getHotkeyPosition());
                    mItems[j].setFlags(from.getMenuItems()[j].getFlags());
                }
            }

            to.setMenuItems(mItems);
            ServiceTypeStub st[] = new ServiceTypeStub[0];
            if (from.getTypes() != null && from.getTypes().length > 0) {
                st = new ServiceTypeStub[from.getTypes().length];
                int i = 0;
                for (ServiceType sts : from.getTypes()) {
                    st[i] = new ServiceTypeStub();
                    loadChildTypes(sts, st[i]);
                    i++;
                }
            }
            to.setTypes(st);
        }

        private class HtmlHelper {

            public int getIdOperation() {
                int id = 0;
                try {
                    Sequence seq = SequenceManager.getInstance().getSequence("operation-id");
                    id = seq.next();
                } catch (Exception e) {
                }
                // Any failure reading the "operation-id" sequence leaves id at 0. For non-negative
                // sequence values the result falls in 0..15999, e.g. 32005 gives 5. Java's % keeps
                // the sign, so a negative value stays negative.
                return id % 16000;
            }
        }

        public class ContextKeeperListener implements KeeperObserver {

            @Override
            public void update(Keeper keeper, Sum sum) {
                // The session keeper is set before any calculation, so it follows every update
                // even if a later step throws.
                Session.getInstance().setCurrentKeeper(keeper);
                // The outgoing amounts come from the currentKeeper field, while canPay below is
                // given the keeper passed in.
                SumResult currentSumResult = resultPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission());
                if (!keeper.getSum().isEmpty()) {
                    log.info("*  Новое состояние кошелька: " + keeper);
                    log.info("*  Исходящие суммы: " + currentSumResult);
                }
                Sum minSum = menuItem.getService().getMinSum();
                // A service without a minimum is checked against zero.
                if (minSum == null) {
                    minSum = new Sum(0);
                }
                boolean canPay = canPay(keeper, menuItem.getService(), menuItem.getCommission(), minSum, sumPurchase, menuItem.isIgnoreMinMaxCommission());
                notifier.onChangeSum(canPay, keeper.getSum().toString(), currentSumResult.getOut().toString(),
                        currentSumResult.getCommission().toString(), currentSumResult.getChange().toString(), keeper.getSum().getBasicSum(), currentSumResult.getOut().getBasicSum(), currentSumResult.getCommission().getBasicSum(), currentSumResult.getChange().getBasicSum());
            }

            @Override
            public void notifyNoMoreNeed() {
            }
        }

        public class ContextTerminalStateListener {

            public ContextTerminalStateListener() {
                // Each listener creates its own single-thread scheduler that polls every 10
                // seconds, starting immediately.
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // Only modules 0 and 1 are polled. The first run stores the current state,
                        // so a change is reported no earlier than the next tick.
                        if (currentModule == 0 || currentModule == 1) {
                            if (currentState == null) {
                                currentState = StateFacade.getState();
                            }
                            // onState is called on every tick while the stored state differs from
                            // StateFacade. This loop does not update currentState itself.
                            if (!currentState.equals(StateFacade.getState())) {
                                log.info("Состояние терминала изменилось : " + currentState);
                                onState();
                            }
                        }
                    }
                }, 0, 10, TimeUnit.SECONDS);
            }
        }
    }

    private class LocalBarcodeScannerListener implements BarcodeScannerListener {

        /**
         * Scanner data goes to the interface unchanged.
         */
        public void onData(String data) {
            log.info("Отправляю данные от сканера штрихкода: " + data);
            notifier.onBarcodeScanner(data);
        }
    }

    private class ServiceMenuConnector implements AdminListener {

        private boolean busy = false;
        private NetworkConnectorUpdater ncu = new NetworkConnectorUpdater();

        public ServiceMenuConnector() {
            // The log listener is attached only if the "netview" appender of the "net" logger is a
            // ViewAppender. Otherwise it receives nothing from that appender. It is stored in the
            // outer field so onLogs reads the same listener.
            Appender appender = org.apache.log4j.Logger.getLogger("net").getAppender("netview");
            logListener = new LogListener4Connector(500, 200);
            if (appender instanceof ViewAppender) {
                ViewAppender app = (ViewAppender) appender;
                app.addListener(logListener);
            }
        }

        public void validUser(String login, String password) throws Exception {
            // menuUser keeps the result even when the check below fails. After a rejected login it
            // may hold null or a user without rights.
            menuUser = UsersUtil.authenticationByMD5(login, password);

            // Login passes only for a user with a non-empty access list. Anything else throws.
            if (menuUser != null && menuUser.getAccessList() != null && !menuUser.getAccessList().isEmpty()) {
                log.info("Аутентификация пройдена успешно");
                log.info("Права пользователя: " + menuUser.getAccessList());
            } else {
                throw new Exception("Ошибка авторизации");
            }
        }

        public void visibleKKMPanel(String login, String password) {
            try {
                // Visible only when the user may see the KKM tab and the printer queue is a KKM
                // printer. Errors are only logged, and no answer reaches the notifier.
                boolean visible = UsersUtil.canShowTab(UsersUtil.authenticationByMD5(login, password), UsersUtil.TAB_KKM)
                        && getPrinterQueue().getPrinterType() == PrinterType.Kkm;

                log.info("Видимость вкладки KKM = " + visible);
                notifier.onServiceMenu("visiblekkm", new JSONObject().put("visible", visible));
            } catch (Exception ex) {
                log.error(ex);
            }
        }

        public void onTestPay() {
            try {
                // The test print is refused without a KKM printer. The exception goes to the catch
                // and is reported with code 30583.
                if (printerQueue == null || printerQueue.getPrinterType() != PrinterType.Kkm) {
                    throw new Exception(B.get("listener.printer.kkm.error"));
                }
            	// Builds a fixed test operation from localized texts. None of these values comes
            	// from a real payment.
            	Operation operation = new Operation();
                operation.setFeHash(PaymentHelper.getFeHash());
                operation.setCheckNumber(9999);
                operation.setCommission(new Commission(0, "5%", CommissionType.Direct, 5.0, new Sum(0)));
                operation.setIdOperation(123456);
                Keeper keeper = new Keeper();
                keeper.addCash(new CashUnit(0, new Sum(0.01), 3));
                operation.setKeeper(keeper);
                Service service = new Service();
                service.setId(0); 
                service.setName(B.get("listener.printer.doc.service"));
                service.setPrintName(B.get("listener.printer.doc.service"));
                service.setPrintText(B.get("listener.printer.doc.text"));
                service.setProvider(new Dealer(
                        B.get("listener.printer.doc.agent"),
                        B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"),
                        B.get("listener.printer.doc.agent.support"),
                        B.get("listener.printer.doc.agent.support-work-time")));
                operation.setService(service);
                operation.setSumResult(new SumResult(
                        new Sum(0.01),
                        new Sum(0d),
                        new Sum(0.01),
                        new Sum(0d),
                        new Sum(0d),
                        new Sum(0),
                        null));

                operation.getForm().put("id1", B.get("listener.printer.doc.number"));
                operation.getTitles().put("id1", B.get("listener.printer.doc.number.title"));
                operation.getViews().put("id1", B.get("listener.printer.doc.number.view"));

                operation.setDealer(new Dealer(
                        B.get("listener.printer.doc.agent"),
                        B.get("listener.printer.doc.agent.inn"),
                        B.get("listener.printer.doc.agent.address"),
                        B.get("listener.printer.doc.agent.support"),
                        B.get("listener.printer.doc.agent.support-work-time")));

                operation.setPoint(new Point(1,
                        B.get("listener.printer.doc.point"),
                        B.get("listener.printer.doc.point.address")));

                printerQueue.print(operation);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                notifier.onError(30583, ex.getMessage());
            }

        }

        public void onLogs() {
            try {
                JSONObject o = new JSONObject();
                // Logs are sent under the key "logs". A JSON failure is reported with the same
                // code 30583 as the test print.
                JSONArray logs = new JSONArray(logListener.getLogs());
                o.put("logs", logs);
                notifier.onServiceMenu("logs", o);
            } catch (JSONException ex) {
                log.error("Ошибка при запросе логов", ex);
                notifier.onError(30583, "Ошибка при запросе логов: " + ex.getMessage());
            }

        }
    }

}
