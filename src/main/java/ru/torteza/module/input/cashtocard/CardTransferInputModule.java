/*
 * Runs a cash-to-card transfer: starting the module installs a payment module for the menu item's
 * service, finds a card module and shows a confirm screen, or a dialog if no card module is found.
 * Choosing next on that screen starts a card transfer with the collected input. The card module
 * then asks for cash through LocalGuiListener, where the user enters an amount and a
 * FinanceOperation with commission is built. LocalTransferResultListener handles the outcome; on
 * success it stores the result, card info and both sums in the environment's init data and starts
 * the payment step. sumOutcome and sumIncome are set by beginBankOperation and read later by
 * onResult, so the cash request must come before the result.
 */
package ru.torteza.module.input.cashtocard;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.OperationData;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.CardTransferPaymentModule;
import ru.torteza.module.utils.ExitDialogListener;

public class CardTransferInputModule extends BaseCardInputModule {

	public CardTransferInputModule(ApplicationContext context) {
		super(context);
	}
	/**
	 * Amount including commission, computed in beginBankOperation from sumOutcome; stored into
	 * init data on a successful result.
	 */
	private Sum sumIncome;
	/**
	 * Amount the user entered on the sum screen, in hundredths.
	 */
	private Sum sumOutcome;
	private LocalGuiListener localGuiListener;
	/**
	 * Confirm screen captured when the user acts on it, so that _restore can show it again.
	 */
	private CommonScreen lastScreen;
	
	@Override
	protected void _startModule(Environment environment, ApplicationContext context) {
		invokeOperation = false;
		// The service must be on the session pack before anything reads it, because
		// beginBankOperation and getProperty both go through pack.getService().
		Session.getInstance().getPack().setService(environment.getMenuItem().getService());
		environment.setPaymentModule(ModuleFactory.createPaymentModule(context, environment.getMenuItem(), new CardTransferPaymentModule(context)));

		localGuiListener = new LocalGuiListener(context, environment, log);
		cm = getCardModule(environment, localGuiListener);
		if (cm != null) {
			CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(), log);
		} else {
			context.showDialog(createNoCardModuleDialog());
		}
	}

	/**
	 * Receives the transfer outcome; it is also set on the deposit proxy so that a PIN retry
	 * reports to a fresh instance of the same handler.
	 */
	private class LocalTransferResultListener implements CardModuleResultListener<OperationTransferResult> {

		@Override
		public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
			invokeOperation = false;
			log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);

			// Card info is stored only when it carries a PAN hash, so an error before the card is
			// read leaves init data untouched.
			if (cardInfo != null && cardInfo.getPanHash() != null) {
				setCardPanHash(cardInfo.getPanHash().getSha1());
				if(environment.getInitData() == null) environment.setInitData(new HashMap<String,Object>());
				environment.getInitData().put("CARD_INFO", cardInfo);
			}
			UserAction.getInstance().update();

			context.showWait(null);
			DialogScreen dialog;
			// A wrong PIN is the only error that goes on: closing the dialog restarts the
			// operation through cm.deposit rather than cm.transfer. User cancel and all other
			// errors end in ExitDialogListener.
			if (cme == CardModuleError.ERROR_WRONG_PIN) {
				log.info("Wrong pin, show dialog");
				dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
				dialog.addListener(new DialogListener() {

					@Override
					public void dialogClosed(UserCase userCase) {
						log.info("Wrong pin dialog closed. Start card operation");
						invokeOperation = true;
						CardModuleStore.getInstance().getDepositProxy().setListener((CardModuleResultListener) new LocalTransferResultListener()); //set new listener after error
						cm.deposit(CardModuleStore.getInstance().getDepositProxy());
						log.info("Done");
					}
				});
			} else if (cme == CardModuleError.ERROR_USER_CANCEL) {
				log.info("Operation canceled by user, show dialog");
				dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Provider.card.transfer.error1", locale), 20,DC.cases(8), UserCase.Ok);
				dialog.addListener(new ExitDialogListener(CardTransferInputModule.this));
			} else {
				String text;
				if(message != null && !message.isEmpty()){
					// The message is looked up as a resource key, falling back to the raw message
					// text, and is then placed into the error3 template.
					text = MessageFormat.format(B.get("Provider.card.transfer.error3", locale), B.get(message, locale, message));
				} else {
					text = B.get("Provider.card.transfer.error2", locale);
				}
				dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,text,
						20, DC.cases(8), UserCase.Ok);

				dialog.addListener(new ExitDialogListener(CardTransferInputModule.this));
			}
			context.showDialog(dialog);
		}

		@Override
		public void onResult(OperationTransferResult t, CardInfo ci) {
			// Unlike onError, this dereferences ci and its PAN hash without a null check, so a
			// result must always carry card info.
			setCardPanHash(ci.getPanHash().getSha1());
			if(environment.getInitData() == null) environment.setInitData(new HashMap<String,Object>());
			environment.getInitData().put("TRANSFER_RESUALT", t);
			environment.getInitData().put("CARD_INFO", ci);
			environment.getInitData().put("SUM_INCOME", sumIncome);
			environment.getInitData().put("SUM_OUTCOME", sumOutcome);
			// Passes the module's own inputData, so toPreparePayments merges the map into itself
			// and only the null check matters.
			toPreparePayments(inputData);
		}

		@Override
		public void onCardData(CardData cd) {
		}
	}

	private class LocalGuiListener extends UniversalGuiListener {

		public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
			super(context, environment, log);
		}

		@Override
		public void _onClosed() {
			baseCancel(null);
		}

		@Override
		public void onCashRequire(boolean isEmitent, AccountInfo ai, final CashRequireListener cl) {
			// Called by the card module when cash is needed. The listener is kept in
			// CardModuleStore and also handed on, so the sum screen can answer it later.
			invokeOperation = false;
			context.showWait(null);
			log.info("CardTransfer.require: isEmitent = " + isEmitent + "; ai = " + ai + "; cl = " + cl);
			CardModuleStore.getInstance().setCashRequireListener(cl);
			// The commission notice shows only when this property is true; it defaults to false.
			if (AppDefaults.getInstance().getBooleanProperty("Module.cashtocard.comission.show", false)) {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
						B.get("Provider.card.commission", locale), 10, DC.cases(8), UserCase.Ok);
				dialog.addListener(new LocalCommissionDialogListener(cl, isEmitent));
				context.showDialog(dialog);
			} else {
				showSumInputScreen(cl, isEmitent);
			}
		}

		private void showSumInputScreen(final CashRequireListener cl, final boolean isEmitent) {
			onInputForm("transferAmount", new HashMap<String, Object>(), new InputFormListener() {

				@Override
				public void onData(Map<String, String> map) {
					String strAmount = map.get("AMOUNT");
					try {

						// Example: "150.5" becomes 15050. A missing AMOUNT or text that is not a
						// number throws, goes to the catch, and cancels the module without calling
						// cl.
						double amount = Double.parseDouble(strAmount);

						// amount is entered in whole units, Sum holds hundredths
						Sum operSum = new Sum((int) Math.round(amount * 100));
						// prePayment runs before beginBankOperation, which then computes the
						// commission from the session pack.
						prePayment(environment, inputData, operSum, null, null);
						cl.onResult(beginBankOperation(operSum, isEmitent));

					} catch(Exception ex){
						log.error(ex, ex);
						baseCancel(null);
					}

				}

				@Override
				public void onCancel() {
					cl.onCancel();
				}

				// Going back from the sum screen does nothing.
				public void onBack() {
				}
			});
		}

		private FinanceOperation beginBankOperation(Sum sum, boolean isEmitent) {
			log.info("Start card operation, sum outcome=" + sum);
			sumOutcome = sum;

			Pack pack = Session.getInstance().getPack();

			// The commission type depends on whether the card belongs to the issuing bank:
			// BANKCARD if so, BANKCARD_OTHER otherwise.
			sumIncome = CommissionCalculator.calculate(sum, pack.getCommission(), pack.getService().getCommission(),
					environment.getDateOfStartPayment(), isEmitent ? "BANKCARD" : "BANKCARD_OTHER",
					environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());

			log.info("Sum income: " + sumIncome);

			// The third argument is the commission, found as income minus outcome. For example, an
			// income of 10300 and an outcome of 10000 give 300. The merchant id falls back to the
			// vendor property when it is absent.
			FinanceOperation fo = new FinanceOperation(
					StoreHelper.convertDep(PackUtility.getData(Session.getInstance().getPack())), sumIncome.getBasicSum(),
					sumIncome.sub(sumOutcome).getBasicSum(), null, getProperty("mcc"),
					getProperty("merchant-id") == null ? getProperty("vendor") : getProperty("merchant-id"));
			invokeOperation = true;
			log.info("Done");
			return fo;
		}

		private String getProperty(String key) {
			return Session.getInstance().getPack().getService().getProperties().get(key);
		}

		/**
		 * Whatever case closes the commission notice, the flow goes on to the sum input screen.
		 */
		private class LocalCommissionDialogListener implements DialogListener {

			private final boolean isEmitent;
			private final CashRequireListener cl;

			private LocalCommissionDialogListener(CashRequireListener cl, boolean isEmitent) {
				this.cl = cl;
				this.isEmitent = isEmitent;
			}

			@Override
			public void dialogClosed(UserCase userCase) {
				showSumInputScreen(cl, isEmitent);
			}
		}
	}

	/**
	 * Handles the confirm screen. Next starts the transfer; any other action cancels the module.
	 */
	private class LocalConfirmScreenListener extends ScreenAdapter {

		@Override
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			// Kept, with the confirm screen, so that _restore can run it before showing the screen
			// again.
			CardTransferInputModule.this.cancelListener = cancelListener;
			lastScreen = CommonScreenStore.getScreen("confirm");
			log.info("Action on confirm input screen: " + action);
			if (ActionType.isNext(action)) {
				log.info("Start card operation");
				invokeOperation = true;
				LocalTransferResultListener transferResultListener = new LocalTransferResultListener();
				// The same listener goes on the deposit proxy, so the deposit retry after a wrong
				// PIN in onError reports here too.
				CardModuleStore.getInstance().getDepositProxy().setListener((CardModuleResultListener) transferResultListener);
				cm.transfer(convert(inputData),transferResultListener);
				log.info("Done");
			} else {
				cancel(null);
			}
		}

	}

	/**
	 * Only InputElement values are kept, keyed by their own getKey() rather than the map key. If
	 * two elements share a key, the one iterated later wins.
	 */
	private OperationData convert(Map<String, Object> data) {
		Map<String, String> result = new HashMap<String, String>();
		for (final Object entry : data.values()) {
			if(entry instanceof InputElement){
				InputElement ie = (InputElement)entry;
				result.put(ie.getKey(), ie.getValue());
			}
		}
		return new OperationData(result);
	}

	@Override
	protected void _restore() {
		// The cancel listener saved by the confirm action runs first, and then the confirm screen
		// is shown again.
		ModuleHelper.invoke(cancelListener);
		context.showScreen(new ContentScreenAdapter(lastScreen));
	}

	/**
	 * Merges the given map into the module's inputData when it is not null. It then starts the
	 * payment step with a sum screen description of type "sum".
	 */
	private void toPreparePayments(HashMap<String, Object> inputData) {
		SumScreenDescription ssd = new SumScreenDescription();
		ssd.setType("sum");
		if (inputData != null) {
			this.inputData.putAll(inputData);
		}
		_startPayment(environment, ssd, this.inputData);
	}
}
