/*
 * Works out the terminal's current state, an error code plus a warning bitmask, each time getState
 * is called. Inner listener objects keep shared fields up to date as validator, network, printer,
 * fraud, UPS, CDM and display events arrive; callers get these listeners from the getters and
 * register them with their event sources. getState checks the general lock reasons in a fixed
 * order and stops at the first one that applies. If none applies, it checks the cash acceptor, the
 * CDM state and the collection limit, then the printer, applying the per-device locking actions
 * from the point options. A new state is logged, and for error 1 with warning bit 0x10 a Jamm
 * event is sent.
 */
package ru.torteza.app.state;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.InputElementConsts;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.ups.UPSListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.DeviceLockingAction;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.srv.queue.QueueStatus;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatus;
import ru.torteza.system.util.network.RemoteStatusObserver;

public class BaseFacadeEngine implements StateFacadeEngine {
	private Queue queue;
	private CashBox cashinBox;
	private CashBox coinBox;
	private ClientInterface ci;
	
	private PrinterStatus printerStatus;
	private DeviceClass printerClass;
	
	private ValidatorStatus validatorStatus;
	/**
	 * Time in milliseconds of the last validator update; it gives StackOut a grace period before
	 * it counts as an error.
	 */
	private long validatorUpdated;
	
	private Boolean isDisplayOn;
	
	private boolean locked;

	private CashAccListener cashAccListener;
	private NetworkListener networkListener;
	private PrinterListener printerListener;
	private LocalDisplayState displayStateLIstener;
	private LocalFraudListener fraudListener;
	
	private boolean fraudlock;
	/**
	 * Lock length in seconds, measured from fraudlocklasttime in milliseconds.
	 */
	private int fraudlocktime;
	private long fraudlocklasttime;
	/**
	 * Start of the current run of network failures, or null after a success; the count and the
	 * logged flag are reset at the same moment.
	 */
	private Long networkErrorTime;
	private long networkErrorCount;
	private boolean networkErrorLogged;
	
	private LocalUPSListener upsListener;
	private boolean onBattery;
	
	/**
	 * Previous result, kept so that logging and the Jamm event happen only when the state changes.
	 */
	private TerminalState lastState;
	
	private DeviceStateListener cdmStateListener;
	private int cdmState;
	
	private Logger log = Logger.getLogger("locker");
	
	public BaseFacadeEngine(
			Queue queue,
			CashBox cashinBox,
			CashBox coinBox,
			ClientInterface ci)
	{
		// Each null dependency is rejected with a NullPointerException that names it.
		if(queue == null){
			throw new NullPointerException("Queue");
		}
		if(cashinBox == null){
			throw new NullPointerException("Cashin box");
		}
		if(coinBox == null){
			throw new NullPointerException("Coin box");
		}
		if(ci == null){
			throw new NullPointerException("ClientInterface");
		}
		
		this.queue = queue;
		this.cashinBox = cashinBox;
		this.coinBox = coinBox;
		this.ci = ci;
		
		cashAccListener = new CashAccListener();
		networkListener = new NetworkListener();
		printerListener = new PrinterListener();
		fraudListener = new LocalFraudListener();
		upsListener = new LocalUPSListener();
		cdmStateListener = new LocalCDMStateListener();
		
		displayStateLIstener = new LocalDisplayState();
		
		// If reference data is unavailable, locked stays false until the network listener reports
		// a status.
		try{
			locked = ReferenceManager.getInstance().isLocked();
		}catch(Throwable e){
			//NOP
		}
	}
	
	public ValidatorStatusListener getCashAcceptorListener(){
		return cashAccListener;
	}
	
	public RemoteStatusObserver getNetworkObserver(){
		return networkListener;
	}
	
	/**
	 * The same object serves both network interfaces: the int update sets the lock flag, and the
	 * boolean update tracks failures.
	 */
	public NetObserver getNetworkErrorObserver(){
		return networkListener;
	}
	
	public PrinterStatusObserver getPrinterListener(){
		return printerListener;
	}
	
	public LocalFraudListener getFraudListener(){
		return fraudListener;
	}
	
	public LocalUPSListener getUpsListener(){
		return upsListener;
	}
	
	public LocalDisplayState getDisplayStateLIstener() {
		return displayStateLIstener;
	}
	
	public TerminalState getState(){
		QueueStatus qs = queue.getStatus();
		ReferenceManager rm = null;
		PointOptions po = null;
		Point point = null;
		try{
			rm = ReferenceManager.getInstance();
			po = rm.getPointOptions();
			point = rm.getPoint();
		}catch(Exception ex){
			//no reference data - no options
		}
		// Without point options, both network checks are off (0), no locking rules apply, and a
		// broken fiscal printer locks the terminal.
		boolean workWithBrokenFiscal = false;
		int netErrorTimeOption = 0;
		int netErrorCountOption = 0;
		DeviceLockingAction[] lockingActions = null;
		if(po != null){
			workWithBrokenFiscal = po.isWorkWithBrokenFiscal();
			netErrorTimeOption = po.getNotConnectedMinute();
			netErrorCountOption = po.getNotConnectedTry();
			lockingActions = po.getLockingActions();
		}
		
		int errorCode = 0;
		int warningMask = 0;
		
		boolean isCashoutErrorLock = false;
		Integer inLimit = null; 
		if(point != null){
			isCashoutErrorLock = point.isCashoutErrorLock();
			inLimit = point.getIncassLimit();
		}
		
		Long netErrorTime = this.networkErrorTime;
		
		// A null fraud timeout gives fraudlocktime 0, so the lock clears on the very next call.
		if(fraudlock && System.currentTimeMillis() - fraudlocklasttime >= fraudlocktime*1000){
			fraudlock = false;
		}
		
		//general locking
		if(onBattery){
			log.error("Terminal is running on battery");
			errorCode = 8;
		}else if(rm == null){
			log.error("Can't get reference manager");
			errorCode = 10;
		}else if(locked){
			log.error("Terminal locked on server");
			errorCode = 4;
		}else if(po != null &&
				(
					qs.getSize() > po.getQueueSize() ||
					qs.getTimeout() > po.getQueueTimeout()
				)
		){
			log.error("Too many stored payments"); 
			errorCode = 2;
		}else if(qs.isDiskError() || cashinBox.isDiskError() || coinBox.isDiskError()){
			log.error("Disk error: q="+qs.isDiskError()+",cash="+cashinBox.isDiskError()+",coin="+coinBox.isDiskError());
			errorCode = 3;
		}else if(rm.getDealer() == null ||
				rm.getPoint() == null ||
				rm.getPointOptions() == null ||
				rm.getMenu() == null ||
				rm.getMenu().getTypes() == null
		){
			errorCode = 6;
		}else if(fraudlock){
			// fraudlocktime is in seconds: 30 locks for 30000 ms after detection. An expired lock
			// is cleared before these checks, so the remaining checks still run.
			errorCode = 1;
		}else if(
				netErrorTimeOption>0 && 
				netErrorTime != null &&
				( (System.currentTimeMillis() - netErrorTime)/(1000*60) ) >= netErrorTimeOption
		){
			if(!networkErrorLogged){
				log.error("Lock by NetworkErrorTime. "+(System.currentTimeMillis() - netErrorTime.longValue())/1000+" sec. left");
				networkErrorLogged = true;
			}
			
			errorCode = 2;
		}else if(netErrorCountOption > 0 && networkErrorCount >= netErrorCountOption){
			if(!networkErrorLogged){
				log.error("Lock by NetworkErrorCount. Error counts: "+networkErrorCount);
				networkErrorLogged = true;
			}
			errorCode = 2;
		}else{
			//Cash acceptor errors
			if(validatorStatus != null && validatorStatus != ValidatorStatus.Ok && validatorStatus !=  ValidatorStatus.Init){
				
				// Card payments can replace cash only if the card module is initialized, ready and
				// not reader-only; any exception leaves this false.
				boolean canCard = false;
				try{
					if(	CardModuleStore.getInstance().isInit() &&
						CardModuleStore.getInstance().isReady() &&
						!CardModuleStore.getInstance().isCardReaderOnly()
					){
						canCard = true;
					}
				}catch(Throwable e){
					//NOP
				}
				
				// Jams only add warning 0x10, and Servicing gives error 13. Any other error gives
				// warning 2 if a coin validator exists, else error 1. StackOut counts only after
				// its grace period.
				if(validatorStatus.isError()){
					boolean cAccError = true;
					if(validatorStatus == ValidatorStatus.StackOut){
						// 2*60000+30000 = 150000 ms since the last update.
						cAccError = (System.currentTimeMillis() - validatorUpdated) > (2*60000+30000); //two minute and a half 
					}
					
					if(validatorStatus == ValidatorStatus.JammInHead || validatorStatus == ValidatorStatus.JammInStack){
						warningMask |= 0x10;
					}else if(validatorStatus == ValidatorStatus.Servicing){
						errorCode = 13;
					}else if(cAccError && CashDeviceManager.getInstance().getDefaultCoinValidator() != null){
						warningMask |= 2;
					}else if(cAccError){
						errorCode = 1;
					}
				}
				
				//process options
				if(errorCode != 0){
					DeviceLockingAction dla = getDLA(lockingActions, DeviceClass.CashAcceptor.getCode(), (short)1);
					if(dla != null){
						if(dla.getAction() == 0){
							errorCode = 0;
						}else if(dla.getAction() == 1){
							errorCode = 0;
							warningMask |= 2;
						}
					}else if(canCard){
						errorCode = 0;
						warningMask |= 0x20;
					}
				}else if(warningMask != 0){
					if(canCard){
						warningMask |= 0x20;
					}
					
					DeviceLockingAction dla = getDLA(lockingActions, DeviceClass.CashAcceptor.getCode(), (short)0);
					if(dla != null){
						if(dla.getAction() == 0){
							warningMask &= ~0x10; 
							warningMask &= ~2;
							warningMask &= ~0x20;
						}else if(dla.getAction() == 2){
							errorCode = 1;
							warningMask &= ~0x20;
						}
					}
				}
			}else if(cdmState != 0){
				warningMask |= 8;
				if(isCashoutErrorLock){
					errorCode = 11;
				}
			}else if(inLimit != null && cashinBox.getKeeper().getSum().add(coinBox.getKeeper().getSum()).getBasicSum() >= inLimit) {
				errorCode = 12;
			}
		}
		
		//check printer
		if(errorCode == 0 && printerStatus != null && !printerStatus.isWork()){
			// A state-1 rule gives error 5 for action 2 and warning 1 for action 1; other actions
			// leave the state unchanged.
			DeviceLockingAction dla = getDLA(lockingActions, printerClass.getCode(), (short)1);
			if(dla != null){
				if(dla.getAction() == 2){
					errorCode = 5;
				}else if(dla.getAction() == 1){
					warningMask |= 1;
					
				}
			}else if(printerClass == DeviceClass.FiscalPrinter && !workWithBrokenFiscal){
				errorCode = 5;
			}else{
				warningMask |= 1;
			}
		}
		
		TerminalState state = new TerminalState(errorCode, warningMask); 
		// Depends on TerminalState.equals, so the log line and the Jamm event occur once each time
		// the state is entered.
		if(lastState == null || !lastState.equals(state)){
			lastState = state;
			log.info("Current terminal state: "+state);
			
			//process JAMM
			if(state.getErrorCode() == 1 && (state.getWarningMask() & 0x10)>0){
				// Identifies the jammed payment by the first payment of the current pack, its
				// service id and its id1 input.
				Pack pack = Session.getInstance().getPack();
				if(pack != null && pack.getPayments()!= null && !pack.getPayments().isEmpty()){
					Payment p = pack.getPayments().get(0);
					Object obj = p.getData().get("id1");
					if(obj instanceof InputElement){
						InputElement ie = (InputElement)obj;
						String msg = "srv-id: "+(pack.getService()==null?"-":pack.getService().getId());
						// With the PRIVATE flag the masked value is sent instead of the raw one.
						if(ie.hasFlag(InputElementConsts.PRIVATE)){
							msg+=" id1="+ie.getMaskedValue();
						}else{
							msg+=" id1="+ie.getValue();
						}
						
						ci.sendEvent(new Event(EventType.Jamm, msg));
					}
				}
			}
			
		}
		
		
		return state;
	}
	
	public DeviceStateListener getCDMStateListener() {
		return cdmStateListener;
	}
	
	/**
	 * Returns the first non-null rule that matches both device class and state, or null when there
	 * are no rules or no match.
	 */
	private DeviceLockingAction getDLA(DeviceLockingAction[] dlas, short deviceClass, short deviceState){
		if(dlas == null){
			return null;
		}
		
		for(DeviceLockingAction dla : dlas){
			if(dla != null && dla.getDeviceClass() == deviceClass && dla.getState() == deviceState){
				return dla;
			}
		}
		
		return null;
	}
	
// Listeners Section ***********************************************************************************
	private class CashAccListener implements ValidatorStatusListener{
		public void update(ValidatorStatus status) {
			log.info("New validator state: "+status);
			// Refreshed on every update, even an unchanged one, which restarts the StackOut grace
			// period.
			validatorUpdated = System.currentTimeMillis();
			validatorStatus = status;
		}
	}
	
	private class NetworkListener implements RemoteStatusObserver, NetObserver{
		@Override public void update(int remoteStatus) {
			log.debug("Get network state: "+remoteStatus);
			// The BLOCKED bit alone decides the lock; failing to pass it to the reference manager
			// is ignored.
			locked = (remoteStatus & RemoteStatus.BLOCKED) != 0;
			try{
				ReferenceManager.getInstance().updateLockedStatus(locked);
			}catch(Throwable e){
				//NOP
			}
		}

		public void update(boolean netError) {
			if(netError){
				// Only the first failure of a run sets the start time, so the time lock measures
				// from when the outage began.
				networkErrorCount++;
				if(networkErrorTime == null){
					networkErrorTime = System.currentTimeMillis();
				}
			}else{
				// A success clears both network locks and allows their log messages to appear
				// again.
				networkErrorTime = null;
				networkErrorCount = 0;
				networkErrorLogged = false;
			}
		}
	}
	
	private class PrinterListener implements PrinterStatusObserver{
		
		/**
		 * Error texts are ignored; only update feeds the printer check.
		 */
		public void errorEvent(String string) {
		}

		@Override
		public void update(DeviceClass deviceClass, PrinterStatus status) {
			log.debug("New printer state: "+deviceClass+"->"+status);
			
			printerStatus = status;
			printerClass = deviceClass;
		}
	}
	
	private class LocalFraudListener implements FraudListener{
		public void fraudDetected(Integer fraudTimeout) {
			log.info("Fraud detected. Lock terminal by "+fraudTimeout+" seconds");
			
			fraudlock = true;
			fraudlocktime = (fraudTimeout == null)?0:fraudTimeout.intValue();
			fraudlocklasttime = System.currentTimeMillis();
		}
	}
	
	private class LocalUPSListener implements UPSListener{
		public void onBatteryMode() {
			// Battery mode overrides every other lock reason with code 8.
			onBattery = true;
		}
		public void onLineMode() {
			onBattery = false;
		}
	}
	
	private class LocalCDMStateListener implements DeviceStateListener{
		@Override
		public void onState(DeviceState ds) {
			// getState treats any non-zero CDM state as a fault.
			cdmState = ds.getState();
		}
	}
	
	private class LocalDisplayState implements DisplayStateListener {
		@Override
		public void onDisplayState(boolean isOn) {
			// isDisplayOn starts null, so the first report is always sent; later reports are sent
			// only on change, with on mapped to status 0 and off to 2.
			if(isDisplayOn == null || isDisplayOn.booleanValue() != isOn){
				isDisplayOn = isOn;
				ci.sendStatus(new DeviceStatus(DeviceClass.Display.getCode(), isOn?0:2));
			}
		}
	}
}
