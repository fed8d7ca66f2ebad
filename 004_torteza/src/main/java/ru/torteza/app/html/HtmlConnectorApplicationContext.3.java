package ru.torteza.app.html;

import i18n.B;
import java.text.MessageFormat;
import java.util.Set;
import org.apache.log4j.Logger;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.html.connector.InterfaceNotifier;
import ru.torteza.app.html.connector.model.Connector;
import ru.torteza.app.html.connector.model.ConnectorState;
import ru.torteza.app.html.connector.utils.ConnectorStateController;
import ru.torteza.app.html.connector.websocket.WebSocketConnectListener;
import ru.torteza.app.session.Session;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.cbc.HtmlCbcModule;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.device.print.queue.ReportResultListener;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.CheckCollectorPwdHelper;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class HtmlConnectorApplicationContext implements
		ApplicationContext, NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener  {

	private Logger log;

	private ClientInterface clientInterface;

	/** Обработчик событий в вебе. **/
	private InterfaceNotifier notifier;

	private MenuItem menuItem;
	
	private Sum sumPurchase;

	private Keeper currentKeeper;

	private Set<CashUnit> cashUnits;

	private Set<CashUnit> coinUnits;

	private CashManager cashManager;

	/** Модуль карты сдачи. **/
	private HtmlCbcModule cbcModule;

	private MoneyCollectionHandler cashCollectionHandler;

	private MoneyCollectionHandler coinCollectionHandler;

	private boolean enableCashManager;

	/** Авторизованный инкассатор. **/
	private ServerUser collectorUser;

	/** Реализация коннектора для веба. **/
	private class LocalConnector implements Connector, WebSocketConnectListener {
		
		ConnectorStateController csController;
		
		@Override
		public int onCancel(int code) {
			try {
				csController.getPrevios();
		    	csController.go2NewState(ConnectorState.cancel);
			
		    	log.info("*  Отмена платежа с кодом: " + code);
		    	log.info("*  Текущее состояние кошелька: " + currentKeeper);
	            
	            if (enableCashManager) {
	            	currentKeeper = cashManager.current();
	            	Session.getInstance().setCurrentKeeper(currentKeeper);
	            }
	            
				if (code == 0) {
					log.info("*  Диалога с пользователем еще не было");
	                if (currentKeeper != null && !currentKeeper.getSum().isEmpty()) {
	                    if (menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty() &&
	                        !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
	                        log.info("*  Вложенная сумма меньше минимально допустимой. Возвращаю CANCEL_SUM_NOT_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 2);
	                        return 2;
	                    } else {
	                        log.info("*  Вложенная сумма достаточна для оплаты сервиса. Возвращаю CANCEL_SUM_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 3);
	                        return 3;
	                    }
	                }
					log.info("*  Проверяем налицие внесенных средств");
	                Keeper tmp = currentKeeper;
	                if (enableCashManager) {
	                	tmp = cashManager.disable();
	                    enableCashManager = false;
	    			}
	                if (tmp == null || tmp.getSum().isEmpty()) {
	                    log.info("*  Кошелек пуст. Завершаем сессию");
	                    csController.rollback(ConnectorState.load);
	        			log.info("<======================================================");
	                    menuItemRevert();
	                    notifier.onCancel(code, 0);
	                    return 0;
	                } else {
	                    log.info("*  Кошелек непуст. Возобновляем сессию");
	                    currentKeeper = tmp;
	                    Session.getInstance().setCurrentKeeper(currentKeeper);
	                    cashManager.enable(currentKeeper, menuItem.getService().getMaxSum(), cashUnits, coinUnits, new ContextKeeperListener(), 65535, false);
	                    enableCashManager = true;
	                    if (menuItem.getService().getMinSum() != null && !menuItem.getService().getMinSum().isEmpty() &&
	                        !canPay(currentKeeper, menuItem.getService(), menuItem.getCommission(), menuItem.getService().getMinSum(), sumPurchase, menuItem.isIgnoreMinMaxCommission())) {
	                        log.info("*  Вложенная сумма меньше минимально допустимой. Возвращаю CANCEL_SUM_NOT_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 2);
	                        return 2;
	                    } else {
	                        log.info("*  Вложенная сумма достаточна для оплаты сервиса. Возвращаю CANCEL_SUM_ENOUGH");
	                        csController.rollback(ConnectorState.payment);
	                        notifier.onCancel(code, 3);
	                        return 3;
	                    }
	                }
	                
				} else {
					log.info("*  Диалог с пользователем был. Он подтвердил отмену платежа");
					if (enableCashManager) {
				    	currentKeeper = cashManager.disable();
				    	Session.getInstance().setCurrentKeeper(currentKeeper);
				    	enableCashManager = false;
				    }
	                if (currentKeeper == null) {
	                	currentKeeper = new Keeper();
	                }
					if (currentKeeper.getSum().isEmpty()) {
		                log.info("*  Состояние кошелька: " + currentKeeper.getCashSum().getSum());
	                    log.info("*  Кошелек пуст. Карта сдачи не будет выдана. Завершаем сессию");
	                    notifier.onCancel(code, 0);
	                    csController.go2NewState(ConnectorState.load);
	        			log.info("<======================================================");
	                    menuItemRevert();
	                    return 0;
					} else {
						int resultCode = processPayment(true, false);
						notifier.onCancel(code, resultCode);
						csController.go2NewState(ConnectorState.load);
						return resultCode;
					}
				}

			} catch (ConnectorStateController.WrongMethodInvocation e) {
				log.error("Не удалось изменить состояние коннектора." + e.getMessage());
				clientInterface.sendEvent(new Event(EventType.SoftwareFault, e.getMessage()));
				notifier.onError(4369, e.getMessage());
				return 4369;
			}
        }
		
		
		@Override
		public void onCbcActivate(String pincode) {
			try {
				csController.getPrevios();
		    	csController.go2NewState(ConnectorState.cbcactivate);
			} catch (ConnectorStateController.WrongMethodInvocation e) {
				log.error("Не удалось изменить состояние коннектора." + e.getMessage());
				clientInterface.sendEvent(new Event(EventType.SoftwareFault, e.getMessage()));
				notifier.onError(4369, e.getMessage());
				return;
			}

			log.info("*  Выполняю активацию карты сдач\tи");
			ActivationResult ar = cbcModule.activate(pincode, new Sum(0));
			log.info("*  Результат: " + ar);
			notifier.onlyResultCode(ar.getError().getCode(), "cbcActivate");
		}

		
		@Override
		public void onStackOut(int Password, int Cash, int Coin, int Report, int Menu) {

			log.info("Была выдернута кассета. Отправляю уведомление: Password = " + Password + ", Cash = " + Cash + ", Coin = " + Coin + ", Report = " + Report + ", Menu = " + Menu);
			collectorUser = null;// При выдернутой кассете объявляем кассира не авторизованным.
			notifier.onStackOut(Password, Cash, Coin, Report, Menu);
		}

		@Override
		public void onCollectorPassword(String password) {
			collectorUser = CheckCollectorPwdHelper.getServerUser(password);// Проверка прав кассира.
			if ((collectorUser != null) || (CheckCollectorPwdHelper.checkPwdPoint(password))) {
				log.info("Пароль инкассатора верный");
				notifier.onlyResultCode(0, "collectorpassword");
			} else {
				log.info("Пароль инкассатора неверный");
				notifier.onError(43690, B.get("Collection.password.fail"));
			}
		}

		@Override
		public void onStackOutCompletion(int Step) {
			ReportResultListener RRL = new ReportResultListener() {
				
				/** Результат печати. **/
				@Override
				public void onResult(ReportResult result) {
					if (!result.isError()) {
						notifier.onlyResultCode(0, "stackoutcompletion");
					} else {
						notifier.onError(34952, MessageFormat.format(B.get("Collection.report.result"), result.getMessage(), result.getResult()));
					}
				}
				
				/** Ошибка печати. **/
				@Override
	            public void onFailure(Exception ex) {
					notifier.onError(34952, MessageFormat.format(B.get("Collection.report.failure"), ex));
				}
				
				/** Печать не поддерживается. **/
				@Override
				public void onUnsupport() {
					notifier.onError(34952, B.get("Collection.report.unsupport"));
				}
			};
			if (Step == 0) {
				log.info("Шаг инкассации купюроприемника");
				cashCollectionHandler.onMoneyCollection();
				notifier.onlyResultCode(0, "stackoutcompletion");
			} else if (Step == 1) {
				log.info("Шаг инкассации монетоприемника");
				coinCollectionHandler.onMoneyCollection();
				notifier.onlyResultCode(0, "stackoutcompletion");
			} else if (Step == 2) {
				log.info("Шаг печати отчета");
				getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZMem, RRL));
			} else if (Step == 3) {
				log.info("Шаг закрытия сессии");
				getPrinterQueue().report(new ReportRequest(KkmOperation.FormReportZ, RRL));
			}
		}
	}

}
