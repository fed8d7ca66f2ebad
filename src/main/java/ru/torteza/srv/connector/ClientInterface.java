/*
 * Fronts the server connection for client code and decides, call by call, whether to ask the
 * server at once through the ServerInterface or to hand data to the Queue for later delivery.
 * Lookups, downloads and the service-specific requests go straight to the server and pass its
 * ConnectorException back to the caller. Status reports, statistics, events and similar data go
 * only to the queue. Payment processing chooses between the two by the service's processing type
 * and the operation's flags, and HalfOnline services fall back to the queue when the server call
 * fails. Cash-back card activation goes to the server and also records its outcome in the queue,
 * while the stub-payments flag short-circuits processing and group-operation sending.
 */
package ru.torteza.srv.connector;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.epamts.BalanceResult;
import ru.torteza.epamts.IdentifyResult;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.hyper.HyperKassaPerson;
import ru.torteza.hyper.HyperKassaTemplate;
import ru.torteza.hyper.HyperRegResult;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.VerifyType;
import ru.torteza.srv.api.card.CardCover;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.queue.Queue;

public class ClientInterface implements OnlineInterface {

	/**
	 * Server connection used by every call that needs an immediate answer; the constructor
	 * guarantees it is never null.
	 */
	private ServerInterface si;
	/**
	 * Deferred channel for data that need not reach the server at once; getQueue returns this same
	 * instance.
	 */
	private Queue queue;
	/**
	 * When true, process returns Ok without queuing or sending anything, and sendGroupOperation
	 * drops its argument.
	 */
	private boolean stubPayments;

	/**
	 * Интрефейс для связи с клиентом
	 * @param si интрефейс для связи с сервером
	 * @param queue очередь для отложенной отправки данных на сервер
	 * @param stubPayments не проводить платежи, сразу возвращая успешный результат
	 */
	public ClientInterface(ServerInterface si, Queue queue, boolean stubPayments) {
		// Both collaborators are checked here, so no later method has to test them for null.
		if (si == null) throw new IllegalArgumentException("Нуждаюсь в ServerInterface");
		if (queue == null) throw new IllegalArgumentException("Нуждаюсь в Queue");
		this.si = si;
		this.queue = queue;
		this.stubPayments = stubPayments;
	}

	/**
	 * Всегда обращаемся к серверу, кэшем не сохраняем
	 */
	@Override
	public CardCover[] getCardCovers(Service service) throws ConnectorException {
		return si.getCardCovers(service);
	}

	@Override
	public CardOperation processCard(Operation operation, CardCover dor) throws ConnectorException {
		return si.processCard(operation, dor);
	}

	/**
	 * The outcome is recorded in the queue in every case. When the error is Ok, a success status
	 * carries the remaining amount from the result. Any other error records a failure status with
	 * no amount. A ConnectorException records a failure status with an extra time value and is
	 * then rethrown to the caller.
	 */
	@Override
	public ActivationResult acivateCashBackCard(String pin, Sum sum, Sum cashBackSum, int fails) throws ConnectorException {
		try {
			ActivationResult ar = si.acivateCashBackCard(pin, sum, cashBackSum, fails);
			if(ar.getError() == ActivationResultType.Ok) {
			    queue.putCbcStatus(new CbcStatus(pin, true, ar.getRest(), fails));
			} else {
			    queue.putCbcStatus(new CbcStatus(pin, false, null, fails));
			}
			return ar;
		} catch (ConnectorException ex) {
			// The extra value is 120000 ms (two minutes) past the current time; for example, at
			// 1,000,000 the status carries 1,120,000.
			queue.putCbcStatus(new CbcStatus(pin, false, null, fails, System.currentTimeMillis() + 120000)
			);
			throw ex;
		}
	}

	/**
	 * Stub mode is tested before the null check, so in stub mode even a null operation yields Ok.
	 * Otherwise a null operation yields null without touching the queue or the server.
	 */
	@Override
	public ProcessingResult process(Operation operation) throws ConnectorException {
		if (stubPayments) {
			return new ProcessingResult(ProcessingResultType.Ok);
		}
		if (operation == null) return null;

		// The operation is queued, not sent, in any of these cases: the service has no processing
		// type or is Offline, the out sum is empty, the fraud-blocking or safe-service flag is set,
		// or the operation is marked offline. Ok is returned at once, and the queue carries the
		// operation to the server later.
		if (operation.getService().getProcessingType() == null ||
					(operation.getService().getProcessingType() == ProcessingType.Offline
							|| operation.getSumResult().getOut().isEmpty()
							|| (operation.getFlags() & Operation.FLAG_FRAUD_BLOCKING) > 0
							|| (operation.getFlags() & Operation.FLAG_SAFE_SERVICE) > 0
							|| operation.isOfflinePayment())
				) {

			queue.putOperation(operation);

			return new ProcessingResult(ProcessingResultType.Ok);
		} else {

			// Online path: the server's result is returned unchanged.
			ProcessingResult pr = null;

			try {
				pr = si.process(operation);
				return pr;
			} catch (ConnectorException ex) {
				// Only HalfOnline services fall back to the queue after a connection failure.
				// Every other processing type rethrows, so the caller sees the failure.
				if (operation.getService().getProcessingType() == ProcessingType.HalfOnline) {
					// The last-process time is set 240000 ms (four minutes) before now before the
					// operation is queued and Ok is reported; for example, 1,000,000 becomes
					// 760,000.
					operation.setLastProcess(System.currentTimeMillis() - 240000);
					queue.putOperation(operation);
					return new ProcessingResult(ProcessingResultType.Ok);
				} else {
					throw ex;
				}
			}

		}
	}

	/**
	 * Group operations are never sent directly. A null argument is ignored, and stub mode drops
	 * the call entirely.
	 */
	public void sendGroupOperation(GroupOperation gOperation) {
		if (stubPayments) {
			return;
		}
		if (gOperation != null) {
			queue.putGroupOperation(gOperation);
		}
	}

	/**
	 * Only VerifyType.None is answered locally with Ok. HalfOnline and every other type ask the
	 * server in the same way, so server errors reach the caller.
	 */
	@Override
	public VerifyResult verify(Service service, Map<String, String> props) throws ConnectorException {
		if (service.getVerifyType() == VerifyType.None) {
			return new VerifyResult(VerifyResultType.Ok);
		} else if (service.getVerifyType() == VerifyType.HalfOnline) {
			return si.verify(service, props);
		} else {
			return si.verify(service, props);
		}
	}

	/**
	 * Skips the verify-type check and always asks the server, even for services whose type is
	 * None.
	 */
	@Override
	public VerifyResult forceVerify(Service service, Map<String, String> props) throws ConnectorException {
		return si.verify(service, props);
	}

	/**
	 * Offline requests are answered locally with a fresh result whose error is 0; the form is
	 * neither sent nor queued.
	 */
	public RequestResult request(Service service, Map<String, String> form, boolean online) throws ConnectorException {
		if (online) {
			return si.request(service, form);
		}

		RequestResult rr = new RequestResult();
		rr.setError(0);
		return rr;
	}

	/**
	 * From here to sendUpdateStatus, every method except sendServiceDemand only hands its argument
	 * to the queue and declares no ConnectorException, so none of these calls waits on the server.
	 */
	public void sendEvent(Event event) {
		queue.putEvent(event);
	}

	public void sendZReportInfo(ZReportInfo info) {
		queue.putZReportInfo(info);
	}

	public void sendModemState(ModemState state) {
		queue.putModemState(state);
	}

	public void sendNetworkDevices(NetworkDevice[] devices) {
		queue.putNetworkDevices(devices);
	}

	public void sendStatus(DeviceStatus deviceStatus) {
		queue.putDeviceStatus(deviceStatus);
	}

	public void sendMoneyCollection(MoneyCollection mc) {
		queue.putMoneyCollection(mc);
	}

	public void sendStatistics(Statistics statistics) {
		queue.putStatistics(statistics);
	}

	public void sendAdvStatistics(List<AdvStatistic> statistics) {
		queue.putAdvStatistics(statistics);
	}

	public void sendCardSaleConfirm(SaleConfirm confirm) {
		queue.putSaleConfirm(confirm);
	}

	public void send(DeviceInfo deviceInfo) {
		queue.putDeviceInfo(deviceInfo);
	}

	public void sendDispenserBoxInfo(BoxInfo boxInfo) {
		queue.putDispenserBoxInfo(boxInfo);
	}

	public void sendDispenserBoxStatus(BoxStatus boxStatus) {
		queue.putDispenserBoxStatus(boxStatus);
	}

	public void sendDispenserBoxAmount(BoxAmount boxAmount) {
		queue.putDispenserBoxAmount(boxAmount);
	}

	public void send(CommandResult commandResult) {
		queue.putCommandResult(commandResult);
	}

	public void putDemand(Demand demand) {
		queue.putDemand(demand);
	}

	/**
	 * Unlike putDemand, this sends at once: the single demand is wrapped in a one-element array,
	 * and the server's boolean answer is returned.
	 */
	public boolean sendServiceDemand(int id, short idService, String data) throws ConnectorException {		
		Demand[] d = new Demand[] {new Demand(id, idService, data)};
		return si.demand(d);
	}

	public void sendSpace(int space) {
		queue.setDiskSpace(space);
	}

	public void sendJamm(JammInfo jammInfo) {
		queue.putJamm(jammInfo);
	}

	public void sendNetworStatistics(NetworkStatistics statistics) {
		queue.putNetworkStatistics(statistics);
	}

	public void sendUpdateStatus(UpdateState updateStatus) {
		queue.putUpdateStatus(updateStatus);
	}

	/**
	 * The remaining overrides delegate straight to the server interface without queuing, returning
	 * its result and letting its ConnectorException propagate.
	 */
	@Override
	public Date ping() throws ConnectorException {
		return si.ping();
	}

	@Override
	public void downloadImage(String image, File outputDirectory) throws ConnectorException {
		si.downloadImage(image, outputDirectory);
	}

	@Override
	public void downloadFile(String file, File outputDirectory) throws ConnectorException {
		si.downloadFile(file, outputDirectory);
	}

	@Override
	public boolean hyperReg(Service sid, HyperKassaPerson person) throws ConnectorException {
		return si.hyperReg(sid, person);
	}

	@Override
	public HyperRegResult hyperRegTemplate(Service sid, HyperKassaTemplate hkt) throws ConnectorException {
		return si.hyperRegTemplate(sid, hkt);
	}

	@Override
	public boolean epaRequestAccessCode(Service sid, long recipientMsisdn) throws ConnectorException {
		return si.epaRequestAccessCode(sid, recipientMsisdn);
	}

	@Override
	public boolean epaChangePlan(Service sid, long recipientMsisdn, String accessCode, long serviceCode) throws ConnectorException {
		return si.epaChangePlan(sid, recipientMsisdn, accessCode, serviceCode);
	}

	@Override
	public boolean epaAddService(Service sid, long recipientMsisdn, String accessCode, long serviceCode) throws ConnectorException {
		return si.epaAddService(sid, recipientMsisdn, accessCode, serviceCode);
	}

	@Override
	public BalanceResult epaGetBalance(Service sid, long recipientMsisdn, String accessCode) throws ConnectorException {
		return si.epaGetBalance(sid, recipientMsisdn, accessCode);
	}

	@Override
	public IdentifyResult epaIdentify(Service sid, String recipientMsisdn) throws ConnectorException {
		return si.epaIdentify(sid, recipientMsisdn);
	}

	@Override
	public long getBalance(short idPerson) throws ConnectorException {
		return si.getBalance(idPerson);
	}

	@Override
	public MoneyCollection[] getCollections() throws ConnectorException {
		return si.getCollections();
	}

	@Override
	public PayerResponse getPayerId(Map<String, String> props) throws ConnectorException {
		return si.getPayerId(props);
	}

	@Override
	public Calculation getCalculations(PayerId payerId) throws ConnectorException {
		return si.getCalculations(payerId);
	}

	@Override
	public PayerResponse getPayerId(Map<String, String> props, int service) throws ConnectorException {
		return si.getPayerId(props, service);
	}

	/**
	 * Returns the very queue passed to the constructor, not a copy.
	 */
	public Queue getQueue() {
		return queue;
	}

	@Override
	public Operation checkCopy(long operationNumber, String aplKey) throws ConnectorException {
		return si.checkCopy(operationNumber, aplKey);
	}

    /**
     * This overload declares the ConnectorException from the request package rather than the one
     * in this package, and lets it pass through from the server.
     */
    @Override
    public Response<Data> request(RequestData data) throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        return si.request(data);
    }

    @Override
    public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum) throws ConnectorException {
        return si.findOperation(point, checkNumber, date, account, sum);
    }

    @Override
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum) throws ConnectorException {
        return si.findOperationAdv(bigCheckNumber, date, account, sum);
    }

    @Override
    public int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        return si.getPaymentsAmount(account, serviceId, pointId, promoId, sum, lastPayment);
    }

    @Override
    public BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        return si.registerBonus(account, idBonus, sum, lastPayment);
    }

    @Override
    public int useBonus(String account) throws ConnectorException {
        return si.useBonus(account);
    }
}
