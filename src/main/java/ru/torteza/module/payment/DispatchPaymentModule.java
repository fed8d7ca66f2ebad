/*
 * Chooses, for each payment, between the card module, the simple cash module and the currency cash
 * module, then hands the payment to the one it picked. _startPayment builds fresh cash modules and
 * reads three inputs: the service's payment schema flags, the keeper's inserted sum and the
 * terminal warning mask. With those it either goes straight to cash or, when card is allowed, runs
 * the card decision as a task on the context's executor, which may ask the user through dialogs.
 * toCard and toCash record the chosen module in pm, and cancel and canRedirect delegate to
 * whichever module the last start picked.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

/**
 * Диспетчер краткоживущих модулей платежей
 */
public class DispatchPaymentModule extends BasePaymentModule {
	/**
	 * cspm and ccpm are rebuilt on every _startPayment call by wrapping a new module through
	 * ModuleFactory, so nothing carries over between payments.
	 */
	private BasePaymentModule cspm; // рублевый модуль платежа
	private BasePaymentModule ccpm; // модуль платежа иностранной валютой
	/**
	 * Created once in the constructor and reused across payments. It stays null when the card
	 * store is not initialised, and the card branch then treats card as unavailable.
	 */
	private BasePaymentModule cardPM; // модуль оплаты картой

	/**
	 * Set only by toCard and toCash.
	 */
	private BasePaymentModule pm; // текущий метод платежа (card, rub, curr)

	private Logger log = Logger.getLogger("pay");

	public DispatchPaymentModule(ApplicationContext context) {
		super(context);

		// Any Throwable from the card store check, errors included, leaves cardPM null instead of
		// failing construction, so the dispatcher still works with cash only.
		try {
			if (CardModuleStore.getInstance().isInit())
				cardPM = new CardPaymentModule(context);
		} catch (Throwable ex) {
			;
		}
	}

	@Override
	protected void _startPayment(final Environment environment,
			final CommonSumScreen sumScreen,
			final KeeperObserver externalObserver) {
		// The session pack must already hold a service at this point; unlike toCash, there is no
		// menu-item fallback here.
		final Service service = Session.getInstance().getPack().getService();

		cspm = ModuleFactory.createCashPaymentModule(context,
				environment.getMenuItem(), new CashPaymentModule(context));
		ccpm = ModuleFactory.createCashCurrencyPaymentModule(context,
				environment.getMenuItem(),
				new CashCurrencyPaymentModule(context));

		log.info("Payment schema flags =  "
				+ service.getPaymentSchemaFlags()
				+ " for service id = " + service.getId());

		// Clearing canCard sends the flow to the cash branch below even when the service flags
		// allow card.
		boolean canCard = true; // true - поддержка оплаты картой

		// если внесена наличка - нельзя платить картой!
		if (Session.getInstance().getPack().getKeeper() != null
				&& !Session.getInstance().getPack().getKeeper().getSum().isEmpty())
			canCard = false;

		TerminalState terminalStatus = StateFacade.getState();

		log.info("Terminal state: " + terminalStatus);

		// The mask is tested once here and reused by every branch below, both on this thread and
		// inside the executor task.
		final boolean cashinError = (terminalStatus.getWarningMask() & 0x20) > 0; // ошибка приема наличных
		// -----идем дальше в соответствии с настройками------//
		if (canCard && (service.getPaymentSchemaFlags() & 0x4) > 0) {
			// isCash and isCbc read bits 0x1 and 0x2 of the same flags word; when both are clear,
			// card is the only option offered.
			final boolean isCash = (service.getPaymentSchemaFlags() & 0x1) > 0;
			final boolean isCbc = (service.getPaymentSchemaFlags() & 0x2) > 0;
			// Поддержка ОПЕРАЦИИ оплаты картой

			this.context.getTaskExecutor().submit(new Callable<Object>() {
				// Runs on the context's task executor, so _startPayment returns before any card
				// decision or dialog; the wait screen stays up while the card store is checked.
				public Object call() throws Exception {

					WaitScreen waitScreen = ComponentFactory.getInstance()
							.createWaitScreen(
									B.get("Dialog.wait",
											environment.getLocale()));
					waitScreen.setText(B.get("Dialog.wait",
							environment.getLocale()));

					DispatchPaymentModule.this.context.showWait(waitScreen);

					// так как это краткоживущий модуль, то здесь во время
					// платежа ждем ответ от нашего модуля карт
					if (DispatchPaymentModule.this.cardPM == null
							|| !CardModuleStore.getInstance().isReady()
							|| CardModuleStore.getInstance().isCardReaderOnly()) {
						// Card counts as unavailable when cardPM was never created, the store is
						// not ready, or only a card reader is present; the wait screen is removed
						// before anything else is shown.
						DispatchPaymentModule.this.context.showWait(null);
						// The error dialog appears only when no other method is allowed or cash
						// intake is failing; otherwise the payment falls back to cash without a
						// message.
						if (!isCash && !isCbc || cashinError) {
							DispatchPaymentModule.this.log
									.info("Card module is not present, show error");
							DialogScreen dialog = ComponentFactory.getInstance()
									.createDialog(
											DialogType.Error,
											B.get("Provider.card.nocm",
													environment.getLocale()),
											10,
											DC.cases(
													8,
													environment.getLocale()),
											UserCase.Ok);
							dialog.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase userCase) {
									// Closing this dialog with any result returns to the main
									// menu.
									DispatchPaymentModule.this.context
											.toMainMenu();
								}
							});
							DispatchPaymentModule.this.context.showDialog(dialog);
						} else
							// пробуем платить наличными
							DispatchPaymentModule.this.toCash(environment,
									sumScreen);
					} else {
						DispatchPaymentModule.this.context.showWait(null);
						// The environment's point is stored in the card store before any path
						// below can start the card module.
						CardModuleStore.getInstance().setReference(environment.getPoint());

						// Оплачиваем картой, если другие способы оплаты не
						// разрешены или уже есть открытая сессия карты
						if (!isCash && !isCbc
								|| CardModuleStore.getInstance()
										.getCurrentSession() != null) {
							// An already open card session forces card payment even when cash is
							// allowed.
							DispatchPaymentModule.this.toCard(environment,
									sumScreen);
						} else {
							// Выбор способа оплаты.
							if (cashinError) {
								// Cash cannot be taken, so the user chooses between card and
								// cancel, with Cancel passed as the default case; Ok goes to card
								// and any other result goes to the main menu.
								DispatchPaymentModule.this
										.log.info("Cashin in error. Ask about card-payment method");
								// прием наличных невозможен: предлагаем оплату картой или отказ
								DisplayedUserCase[] cases = {
										new DisplayedUserCase(UserCase.Ok, B.get("Module.payment.cashinerror.ok", environment.getLocale())),
										new DisplayedUserCase(UserCase.Cancel, B.get("Module.payment.cashinerror.cancel", environment.getLocale()))
								};
								DialogScreen dialog = ComponentFactory
										.getInstance()
										.createDialog(
												DialogType.Question,
												B.get("Module.payment.cashinerror.title", environment.getLocale()),
												20,
												cases,
												UserCase.Cancel);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										if (userCase == UserCase.Ok) {
											DispatchPaymentModule.this.toCard(
													environment, sumScreen);
										} else {
											DispatchPaymentModule.this.context
													.toMainMenu();
										}
									}
								});
								// This dialog is shown directly on the context shell, unlike the
								// error dialogs, which go through context.showDialog.
								dialog.show(DispatchPaymentModule.this.context.getShell());
							} else {
								// Предлагаем выбрать метод
								DispatchPaymentModule.this
										.log.info("Card module is present, ask about payment method");
								// Ok carries the cash label and Cancel carries the card label, so
								// the listener maps Ok to toCash and every other result, Cancel
								// included, to toCard.
								DisplayedUserCase[] cases = {
										new DisplayedUserCase(
												UserCase.Ok,
												B.get(
														"Module.payment.variant.cash",
														environment.getLocale())),
										new DisplayedUserCase(
												UserCase.Cancel,
												B.get(
														"Module.payment.variant.card",
														environment.getLocale()))
								};
								DialogScreen dialog = ComponentFactory
										.getInstance()
										.createDialog(
												DialogType.Question,
												B.get(
														"Module.payment.variant",
														environment.getLocale()),
												20,
												cases,
												UserCase.Ok);
								dialog.addListener(new DialogListener() {
									@Override
									public void dialogClosed(UserCase userCase) {
										if (userCase == UserCase.Ok) {
											DispatchPaymentModule.this.toCash(
													environment, sumScreen);
										} else {
											DispatchPaymentModule.this.toCard(
													environment, sumScreen);
										}
									}
								});
								dialog.show(DispatchPaymentModule.this.context.getShell());
							}
						}
					}
					return null;
				}

			});

		} else {
			// Запрещены платежи картой? - Тогда пытаемся платить наличкой
			if (cashinError) {
				// Card is ruled out here, either by the flags or by cash already inserted, and
				// cash intake has failed, so only an error remains; closing it returns to the main
				// menu.
				log.info("Can not pay with card, show error");

				DialogScreen dialog = ComponentFactory.getInstance()
						.createDialog(
								DialogType.Error,
								B.get("Provider.payment.error.card",
										environment.getLocale()),
								10,
								DC.cases(8,
										environment.getLocale()),
								UserCase.Ok);
				dialog.addListener(new DialogListener() {
					public void dialogClosed(UserCase userCase) {
						context.toMainMenu();
					}
				});
				context.showDialog(dialog);
			} else
				toCash(environment, sumScreen);
		}
	}

	@Override
	public void startPaymentByCash(Environment environment,
			CommonSumScreen sumScreen) {
		// Skips the flag, terminal state and card checks and goes straight to cash module
		// selection.
		this.toCash(environment, sumScreen);
	}

	/**
	 * Начать оплату по карте
	 */
	private void toCard(Environment environment, CommonSumScreen sumScreen) {
		log.info("Dispathcher: open card payment module");
		// pm is set before the card module starts; the external observer given to _startPayment is
		// not passed on, and null goes in its place.
		pm = cardPM;
		cardPM._startPayment(environment, sumScreen, null);
	}

	/**
	 * Начать оплату наличными
	 */
	private void toCash(Environment environment, CommonSumScreen sumScreen) {
		final MenuItem mi = environment.getMenuItem();

		// Falls back to the menu item's service when the session pack has none.
		Service service = Session.getInstance().getPack().getService() == null ? mi
				.getService()
				: Session.getInstance().getPack().getService();

		// The currency module is used only when the service names a non-empty currency code that
		// differs from the default cash device currency; a null or empty code, or one equal to
		// that currency, goes to the simple cash module.
		if (service.getCurrencyCode() != null
				&& !service.getCurrencyCode().isEmpty()
				&& !(CashFactory.getDefaultInstance().getCurrency().equals(service
						.getCurrencyCode()))) {
			log.info("Dispathcher: open currency cash payment module");
			pm = ccpm;
			ccpm._startPayment(environment, sumScreen, null);
		} else {
			log.info("Dispathcher: open simple cash payment module");
			pm = cspm;
			cspm._startPayment(environment, sumScreen, null);
		}
	}

	@Override
	public void cancel(final Intent intent) {
		// Delegates to whichever module the last toCard or toCash chose.
		pm.cancel(intent);
	}

	@Override
	public boolean canRedirect() {
		return pm.canRedirect();
	}
}
