/*
 * Takes a payment pack down one of two paths. A pack with payment type 0, not cancelled and with a
 * non-empty out sum goes to a background task: it builds an Operation from the first payment,
 * sends it through the server connector as an online pay request and writes the returned
 * data-to-card value to the smart card. Any other pack goes straight to the inherited processing.
 * The task's integer or exception result reaches onResult, which zeroes the pack's sums through
 * realProcess, runs the inherited processing and ejects and releases the card reader. A declined
 * request either lets the user go back to input or calls fullPayout, and the env field set in
 * _process is shared by the task, its dialog listener and fullPayout.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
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
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.hdwbridge.sc.CardOperation;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;

public class AzersuCardProcessingModule extends ObsoleteProcessingModule
{
	/**
	 * Card reader taken from the shared processor store at construction; the task writes to it,
	 * and cardReaderRelease ejects, disables and releases it after each result.
	 */
	private final CardReader crd;
	/**
	 * Environment of the latest _process call, kept so the asynchronous task, its dialog callback
	 * and fullPayout can reach the locale, dealer data and the input and payout modules.
	 */
	private Environment env;

	public AzersuCardProcessingModule(ApplicationContext context)
	{
		super(context);
		crd = CardProcessorStore.getInstance().getCardReader();
	}

	@Override
	protected void _process(Environment environment)
	{
		// Stored before any branch so the task and the fallback in the catch block use the same
		// environment.
		env = environment;
		try
		{
			Pack pack = Session.getInstance().getPack();
			SumResult sumResult = Session.getInstance().getPack().getSumResult();

			// Card processing needs a sum result, a pack that is not cancelled and payment type 0;
			// any other pack goes to the inherited processing unchanged.
			if (sumResult == null || pack.isCancel() || pack.getPaymentType() != 0)
			{
				log.info("Run no smartcard payment processing");
				super._process(env);
				return;
			}

			Sum out = sumResult.getOut();

			// A null or empty out sum leaves nothing to pay, so no card write is attempted.
			if (out == null || out.isEmpty())
			{
				log.info("Run no smartcard payment processing");
				super._process(env);
				return;
			}

			log.info("Run smartcard payment processing");
			// _process returns at once; the pack is finished later from onResult.
			context.getTaskExecutor().execute(new ProcessTask(out));
		}
		catch (Exception ex)
		{

			log.error(ex, ex);
			ProblemNotifier.notifyProblem("Error in smartcard payment processing: " + ex.getMessage());
			// The pack is cancelled before the inherited processing runs for it.
			ModuleHelper.cancelPack(Session.getInstance().getPack());
			super._process(env);
		}
	}
	
	/**
	 * Clears change, commission, out and provider-out sums and the out sum of every payment, marks
	 * the pack zero-amount, then runs the inherited processing, which therefore sees a pack with
	 * nothing left to pay out.
	 */
	private void realProcess(Environment env)
	{
		Pack pack = Session.getInstance().getPack();
		SumResult sr = pack.getSumResult();
		sr.setChange(new Sum());
		sr.setCommission(new Sum());
		sr.setOut(new Sum());
		sr.setOutProv(new Sum());
    if (pack.getPayments() != null)
      for (Payment p : pack.getPayments())
        p.setSumOut(new Sum());
		pack.setSumResult(sr);
		pack.setZeroAmount(true);
		super._process(env);
	}

	/**
	 * execute returns one of the status codes below or the exception it caught, and onResult
	 * branches on exactly those two kinds of value.
	 */
	private class ProcessTask implements Task
	{
		private final String ATTR_RECEIPT = "receipt";
		private final String ATTR_DATA_TO_CARD = "data-to-card";
		private final String ATTR_CARD_UPDATED = "card-updated";
		
		/**
		 * Codes returned by execute: 0 means the card was written, 1 a failed or declined request,
		 * 2 a reply without receipt or data-to-card, 3 a hardware error while writing.
		 */
		private final int STATUS_OK = 0;
		private final int ERROR_PAY_REQUEST = 1;
		private final int ERROR_PAY_DATA = 2;
		private final int ERROR_WRITE_TO_CARD = 3;
		/**
		 * Out sum taken at scheduling time; it goes both into the request and into the card
		 * operation.
		 */
		private final Sum amount;

		private ProcessTask(Sum amount)
		{
			this.amount = amount;
		}

		public Object execute()
		{
			try
			{
				log.debug("Get payment data");
				Pack pack = Session.getInstance().getPack();
				// Payment data of the first payment; items from the reply are added to this same
				// map.
				Map<String, Object> data = pack.getPayments().get(0).getData();
				log.debug("data: " + data);
				Operation operation = createOperation(pack, new Date(), amount);
				InputElement ieReceipt = null;
				InputElement ieDataToCard = null;
				
				try
				{
					log.info("Run online payment processing");
					// The start flag is persisted before the request goes out and cleared only
					// after an Ok reply, so it stays set when the request fails or is declined.
					Session.getInstance().setOnlinePaymentStart(true);
					Session.getInstance().flush();

					log.info("Process request");
					ProcessingResult pr = context.getServerConnector().process(operation);
					log.info("Processing result: " + pr);
					
					if (pr.getType() != ProcessingResultType.Ok)
					{
						log.info("Ask about action");
						
						// With cashless data present the pack is paid out in full without asking
						// the user.
						if ((Session.getInstance().getPack().getCashlessData() != null))
						{
							log.info("It's card payment, cant to back");
							fullPayout(pr.getErrorText());
						}
						else
						{
							String msg;
							String errorText = pr.getErrorText();

							if ((errorText == null) || (errorText.trim().isEmpty()))
								msg = B.get("Module.processing.online.error.action", env.getLocale());
							else
								msg = MessageFormat.format(B.get("Module.processing.online.error.action.text", env.getLocale()), errorText);

							// The dialog defaults to Cancel; Ok sends the customer back to the
							// input module, and every other choice leads to fullPayout with the
							// server's error text.
							DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, msg, 20, DC.cases(17, env.getLocale(), new Object[0]), UserCase.Cancel);
							dialog.addListener(new DialogListener()
							{
								@Override
								public void dialogClosed(UserCase userCase)
								{
									log.info("User make choise " + userCase);
									
									if (userCase == UserCase.Ok)
									{
										log.info("Go to input module");
										env.getInputModule().restore();
									}
									else
									{
										fullPayout(pr.getErrorText());
									}
								}
							});

							dialog.show(context.getShell());
						}
						// Returned while the dialog may still be open; code 1 makes onResult do
						// nothing but release the card reader.
						return ERROR_PAY_REQUEST;
					}

					Session.getInstance().setOnlinePaymentStart(false);

					// The first receipt item and the first data-to-card item are kept aside. All
					// receipt items and any later data-to-card items are also copied into the
					// payment data as InputElements under their own keys.
					if (pr.getDataItems() != null)
					{
						for (DataItem di : pr.getDataItems())
						{
							if ((ieReceipt == null) && (ATTR_RECEIPT.equals(di.getKey())))
							{
								ieReceipt = new InputElement(ATTR_RECEIPT, ATTR_RECEIPT, di.getValue());
							}
							
							if ((ieDataToCard == null) && (ATTR_DATA_TO_CARD.equals(di.getKey())))
							{
								ieDataToCard = new InputElement(ATTR_DATA_TO_CARD, ATTR_DATA_TO_CARD, di.getValue());
							}
							else
							{
								data.put(di.getKey(), new InputElement(di.getKey(), di.getKey(), di.getValue()));
							}
						}
					}
				}
				catch (ConnectorException ex)
				{
					log.error(ex, ex);
					// The operation is handed to processingFinished with a null result, and the
					// task ends with code 1.
					processingFinished(null, operation);
					return ERROR_PAY_REQUEST;
				}
				
				// Записываем данные на карту и завершаем выполнение задачи
				if ((ieDataToCard == null) || (ieReceipt == null))
					return ERROR_PAY_DATA;
				
				// Only the data-to-card value goes to the card; the receipt must be present but is
				// not used further here.
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put(ieDataToCard.getKey(), ieDataToCard.getValue());

				CardProcessorStore cpStore = CardProcessorStore.getInstance();
				SmartCardProcessor processor = cpStore.getProcessor();
				
				// The card operation carries the out sum in basic units, e.g. 1500 for 15.00,
				// together with the server's data-to-card string.
				processor.process(crd, new CardOperation(amount.getBasicSum(), params));
				
				return STATUS_OK;
			}
			catch (HardwareException ex)
			{
				log.error(ex, ex);
				ProblemNotifier.notifyProblem("Error in smartcard write: " + ex.getMessage());
				return ERROR_WRITE_TO_CARD;
			}
			catch (Exception ex)
			{
				// Any other exception is returned, not thrown; onResult logs it, cancels the pack
				// and still runs realProcess.
				return ex;
			}
		}

		/**
		 * Every branch ends by releasing the card reader, whatever the result.
		 */
		public void onResult(Object object)
		{
			log.info("Processing result: " + object);
			
			if (object instanceof Integer)
			{
				int errorCode = (Integer) object;

				// Code 1 matches no case and falls through to the reader release.
				switch (errorCode)
				{
					case STATUS_OK:

						// Marks in the first payment's data that the card was written, so the mark
						// is on the pack when the inherited processing runs.
						InputElement ie = new InputElement(ATTR_CARD_UPDATED, ATTR_CARD_UPDATED, "true");
						Pack pack = Session.getInstance().getPack();

						Map<String, Object> data = pack.getPayments().get(0).getData();
						data.put(ie.getKey(), ie);						
						
						realProcess(env);
						
						break;
					// A missing reply field or a write error still completes the pack with zeroed
					// sums, only without the card-updated mark.
					case ERROR_PAY_DATA:
					case ERROR_WRITE_TO_CARD:
						realProcess(env);
						break;
				}
			}
			else
			{
				if (object instanceof Throwable)
				{
					log.error((Throwable) object);
				}
			
				// Any result that is not an Integer cancels the pack before realProcess runs.
				ModuleHelper.cancelPack(Session.getInstance().getPack());
				realProcess(env);
			}
			cardReaderRelease();
		}

		/**
		 * Appends the service id to the key to find a service-specific wait text, falling back to
		 * the generic one; id 42 tries Request.process.wait.42.
		 */
		public String getMessage()
		{
			int id = Session.getInstance().getPack().getService().getId();
			String def = B.get("Request.process.wait", env.getLocale());
			return B.get("Request.process.wait." + id, env.getLocale(), def);
		}

		/**
		 * Collects id1, id2, transaction-id and data-from-card where they are InputElements,
		 * skipping keys that are missing or of another type. It then adds the amount, date and
		 * time and wraps everything in a pay request for the service and its provider.
		 */
		private RequestData createPaymentData(Service service, Date operationDate, Sum sum, Map<String, Object> data)
		{
			Map<String, String> params = new HashMap<String, String>();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

			for (String param : new String[]{"id1", "id2", "transaction-id", "data-from-card"})
			{
				Object object = data.get(param);

				if (object instanceof InputElement)
				{
					InputElement ie = (InputElement) object;
					params.put(param, ie.getValue());
				}
			}

			// Float division by 100, so a basic sum of 1234 becomes the string 12.34.
			params.put("amount", "" + (sum.getBasicSum() / 100.0f));
			params.put("payment-date", dateFormat.format(operationDate));
			params.put("payment-time", timeFormat.format(operationDate));

			log.info("Payment data: ");
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				log.info(entry.getKey() + ": " + entry.getValue());
			}

			RequestData requestData = new RequestData();
			requestData.setFunction("pay");
			requestData.setIdService((short) service.getId());
			requestData.setIdProvider(service.getProvider().getId());
			requestData.setParams(params);

			return requestData;
		}

		/**
		 * Sets the first payment's id, check number and date, then copies service, commission,
		 * environment and pack details, the cleared payment data and a sum result into a new
		 * Operation and computes its flag bits; the pack's sum result may be replaced on the way.
		 */
		private Operation createOperation(Pack pack, Date operationDate, Sum sum)
		{
			Random random = new Random();

			Payment payment = pack.getPayments().get(0);
			int id = SequenceManager.getValueQuietly("operation-id");
			// The sequence value is reduced below 32000, e.g. 64005 becomes 5.
			payment.setId(id % 32000);
			
			// When this property is on, the keeper holds no cash and a last payment exists, that
			// payment's check number is reused; otherwise a random number from 0 to 31999 is used.
			if (AppDefaults.getInstance().getBooleanProperty("Module.processing.change.old-check", false))
			{
				Operation lp = Session.getInstance().getLastPayment();
				
				if ((pack.getKeeper().getCashSum().isEmpty()) && (lp != null))
					payment.setDoc(lp.getCheckNumber());
				else
					payment.setDoc(random.nextInt(32000));
			}
			else
			{
				payment.setDoc(random.nextInt(32000));
			}
			payment.setDate(new Date());

			Operation operation = new Operation();
			operation.setFeHash(PaymentHelper.getFeHash());
			operation.setService(pack.getService());
			operation.setCommission(pack.getCommission());
			operation.setIdOperation(payment.getId());
			operation.setCheckNumber(payment.getDoc());
			operation.setDate(payment.getDate());
			operation.setDealer(env.getDealer());
			operation.setPoint(env.getPoint());
			operation.setPaymentSystem(env.getPaymentSystem());
			operation.setServiceType(env.getServiceType());
			operation.setPaymentTool(pack.getPaymentTool());
			operation.setCashlessData(pack.getCashlessData());
			operation.setPaybackType(pack.getPaybackType());
			operation.setChangeDispenseError(pack.isChangeDispenseError());
			operation.setFraudControlRule(pack.getFraudControlRule());
			if (pack.getCbc() != null)
			{
				operation.setPinCode(pack.getCbc().getPincode());
				operation.setPinCodeNominal(pack.getCbc().getNominal());
			}
			operation.setLocale(env.getLocale());

			// Each cleared payment element is mirrored under its key into the form values, display
			// views, titles and element map.
			for (InputElement ie : StoreHelper.clear(payment.getData()).values())
			{
				operation.getForm().put(ie.getKey(), ie.getValue());
				operation.getViews().put(ie.getKey(), ie.getValueTitle());
				operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
				operation.getInputElements().put(ie.getKey(), ie);
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

			// Amount, date and time are added after the payment data, replacing any element with
			// the same key.
			operation.getInputElements().put("amount", new InputElement("amount", "amount", "" + (sum.getBasicSum() / 100.0f)));
			operation.getInputElements().put("payment-date", new InputElement("payment-date", "payment-date", dateFormat.format(operationDate)));
			operation.getInputElements().put("payment-time", new InputElement("payment-time", "payment-time", timeFormat.format(operationDate)));

			 
			// A zero-amount pack gets one shared all-zero SumResult on both the operation and the
			// pack, plus an empty keeper.
			if (pack.isZeroAmount())
			{
				Sum s0 = new Sum();
				SumResult voidSumResult = new SumResult(s0, s0, s0, s0, s0, s0, null);
				operation.setSumResult(voidSumResult);
				operation.setKeeper(new Keeper());
				
				pack.setSumResult(voidSumResult);
			}
			else
			{
				SumResult sr = pack.getSumResult();
				// The out sum comes from the payment, the other parts from the pack's sum result.
				SumResult sumResult = new SumResult(sr.getCash(), sr.getCashLess(), payment.getSumOut(), sr.getOutProv(), sr.getCommission(), sr.getChange(), sr.getProviderFee());
				operation.setSumResult(sumResult);
				operation.setKeeper(pack.getKeeper());
			}

			// Operation flag bits
			int flags = 0;

			if (env.isPrinterError())
			{
				flags |= Operation.FLAG_DOC_NOT_PRINTED;

				// Paper requirement value 4 adds the SMS flag only after a printer error; value 3
				// adds it in every case.
				if (pack.getService().getPaperRequire() == 4)
					flags |= Operation.SEND_SMS_CHECK;
			}

			if (pack.getService().getPaperRequire() == 3)
				flags |= Operation.SEND_SMS_CHECK;

			if (pack.getService().isFiscalService())
				flags |= Operation.FLAG_FISCAL_PAYMENT;

			ProcessingType processingType = pack.getService().getProcessingType();

			if ((processingType == ProcessingType.Online) || (processingType == ProcessingType.HalfOnline))
				flags |= Operation.FLAG_ONLINE_PAYMENT;

			if (pack.isFraud())
				flags |= Operation.FLAG_FRAUD_BLOCKING;

			if (pack.isZeroAmount())
				flags |= Operation.FLAG_ZERO_AMOUNT;

			if (pack.isFixedSum())
				flags |= Operation.FLAG_PAYMENT_FIXED_SUM;

			Object smsAgreeKeyObj = payment.getData().get("sms-agree");
			if (smsAgreeKeyObj instanceof InputElement)
			{
				InputElement ie = (InputElement) smsAgreeKeyObj;
				if ("1".equals(ie.getValue()))
					flags |= Operation.FLAG_SMS_AGREE;
			}

			operation.setChange(pack.getChange());

			SumResult sumRes = operation.getSumResult();

			// With an empty out sum and payback type 5, the change sum moves into the out slot and
			// every other sum is zeroed. The commission is built from 1, the change keeper is
			// emptied and the pack gets an equal new SumResult.
			if (sumRes.getOut().isEmpty() && (pack.getPaybackType() == 5))
			{
				flags |= Operation.FLAG_SAFE_SERVICE;
				log.info("Set payment to safe change service");
				operation.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), null));
				operation.setCommission(new Commission(1));
				operation.setChange(new Keeper());
				pack.setSumResult(new SumResult(sumRes.getCash(), sumRes.getCashLess(), sumRes.getChange(), new Sum(), new Sum(), new Sum(), null));
			}

			// The change date is copied only when the keeper has a non-empty virtual sum and the
			// session holds a date.
			if (!operation.getKeeper().getVirtualSum().isEmpty() && (Session.getInstance().getChangeDate() != null))
			{
				operation.setChangeDate(Session.getInstance().getChangeDate());
			}

			operation.setFlags(flags);
			return operation;
		}
		
		/**
		 * Eject, disable and release run in that order, and a reader error from any of them is
		 * logged, not rethrown.
		 */
		private void cardReaderRelease()
		{
			try
			{
				// Disabling and releasing run even if ejecting throws.
				try
				{
					crd.ejectCard();
				}
				finally
				{
					if (crd.isEnabled())
						crd.disableDevice();

					crd.release();
				}
			}
			catch (CardReaderException ex)
			{
				log.error("Card was not eject. Reason: " + ex.getMessage());
			}
		}
	}
	
  /**
   * Cancels the pack and zeroes commission, out and provider-out. Change becomes cash plus
   * cashless, so 100 cash and 50 cashless give 150 for the payout module to return. The error
   * text, when present, is stored on the first payment.
   */
  private void fullPayout(String errorText)
  {
    log.info("Make full payout");
    SumResult sr = Session.getInstance().getPack().getSumResult();
		Session.getInstance().getPack().setCancel(true);
    sr.setCommission(new Sum());
    sr.setOut(new Sum());
    sr.setOutProv(new Sum());
    sr.setChange(sr.getCash().add(sr.getCashLess()));
    Payment firstPayment = Session.getInstance().getPack().getPayments().get(0);
    firstPayment.setSumOut(new Sum());
    if (errorText != null)
			firstPayment.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
    env.getPayoutModule().startPayout(env);
  }
}
