/*
 * Runs a money collection for one cash box, or for an optional second flow-down box. It announces
 * the collection to the server, empties the box into a Keeper, numbers the result from a sequence,
 * prints it, and hands it to the fraud queue or else to the server. A busy flag, read and written
 * under the object monitor, rejects a new request while one is running. Each collection entry
 * point checks and sets the flag, and a finally block clears it. setApplicationContext must be
 * called before any collection, because context is used without null checks.
 */
package ru.torteza.application.collection;

import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.system.util.CalibrationHelper;

/**
 * Класс для осуществления инкассации валидаторов
 *
 */
public class MoneyCollectionHandler {
    /**
     * AppDefaults property whose value picks which sequence numbers a main-box collection.
     */
    private final String MONEY_COLLECTION_ID_KEY = "MoneyCollection.sequence.id";
    private CashBox box;
    private Logger log;
    private ApplicationContext context;
    private ServerUser user;
    /**
     * True from the moment an entry point accepts a request until setFree runs in a finally block.
     * While it is true, further requests are only logged as errors.
     */
    private boolean busy;
    /**
     * May stay null when the single-argument constructor is used; onFlowDownMoneyCollection then
     * returns at once without touching busy.
     */
    private CashBox flowDownBox;
    
    public MoneyCollectionHandler(CashBox box) {
        if (box == null) {
            throw new IllegalArgumentException("Нуждаюсь в CashBox");
        }
        this.box = box;
        this.log = Logger.getLogger("maintenance");
    }
    
    public MoneyCollectionHandler(CashBox box, CashBox flowDownBox){
        this(box);
        this.flowDownBox = flowDownBox;
    }
    
    public CashBox getBox() {
        return box;
    }
    
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }
    
    /**
     * Collection started by the cash-in hardware itself, with no user and no cash unit. The
     * calibration step is skipped.
     */
    public synchronized void onMoneyCollection() {
        if (!busy) {
            busy = true;
            onMoneyCollection(MoneyCollectionInitiator.CashInHardware, null, null);
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }
    
    /**
     * The caller chooses the initiator. No calibration check is made, and box.collect receives a
     * null cash unit.
     */
    public synchronized void onMoneyCollection(MoneyCollectionInitiator initiator, ServerUser user) {
        if (!busy) {
            busy = true;
            onMoneyCollection(initiator, user, null);
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }
    
    /**
     * Equivalent to passing a null cash unit, so the whole box is handed to box.collect(null).
     */
    public synchronized void onMoneyCollection(ServerUser user) {
        onMoneyCollection(user, null);
    }
    
    public synchronized void onMoneyCollection(final ServerUser user, final CashUnit cu) {
        if (!busy) {
            UserAction.getInstance().update();
            
            busy = true;
            
            // Strategy 0 with the check disabled is the fallback when point options are null or
            // reading them throws ReferenceException. The collection then runs directly.
            int strategy = 0;
            boolean checkColibration = false;
            try {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null) {
                    strategy = po.getCollectionStrategy2();
                    checkColibration = po.isCheckTouchScreen();
                }
            } catch (ReferenceException e) {
            }
            
            if (checkColibration) {
                log.info("Шаг проверки калибровки");
                // The Runnable is the continuation that performs the collection and clears busy.
                // Until it runs, busy stays true and other requests are refused.
                CalibrationHelper.checkCalibrate(context, strategy, user, new Runnable() {
                    @Override
                    public void run() {
                        onMoneyCollection(MoneyCollectionInitiator.CashInPerson, user, cu);
                    }
                });
            } else {
                onMoneyCollection(MoneyCollectionInitiator.CashInPerson, user, cu);
            }
            
            
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }
    
    /**
     * Flow-down path: no calibration step and no Z-report sums, and its number always comes from
     * the collection-id sequence.
     */
    public synchronized void onFlowDownMoneyCollection(final ServerUser user){
        if (flowDownBox == null) return;
        if (!busy) {
            UserAction.getInstance().update();
            
            busy = true;
            this.user = user;
            // The finally releases busy even if sending the event, collecting, printing or
            // queueing throws.
            try {
            
            log.info("Запрос на инкассацию cлитых монет, инициатор: " + MoneyCollectionInitiator.CashInPerson);
            log.info("Инкассируем " + flowDownBox + " " + flowDownBox.getKeeper());
            context.getServerConnector().sendEvent(new Event(EventType.MoneyCollection,
                    "" + MoneyCollectionInitiator.CashInPerson + "," + flowDownBox.getDeviceClass()));
            Keeper keeper = flowDownBox.collect();
            // A null keeper means nothing was collected: nothing is numbered, printed or sent, but
            // busy is still released.
            if (keeper != null) {
                // Stays 0 if the sequence lookup or next() throws; the collection is still printed
                // and sent with id 0.
                int id = 0;
                try {
                    // получаем номер инкассации
                    Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                    id = seq.next();
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
                MoneyCollection mc =
                        new MoneyCollection(id, keeper, flowDownBox.getDeviceClass(), keeper.getCreated(), user);
                context.getPrinterQueue().print(mc);
                // When a fraud queue exists it takes the collection instead of the direct server
                // send, never both.
                if(context.getFraudQueue() != null){
                    context.getFraudQueue().putMoneyCollection(mc);
                } else {
                    context.getServerConnector().sendMoneyCollection(mc);
                }
            }
            } finally {
                setFree();
            }
            log.info("Проинкассировано");
        } else {
            log.error("Обрабатывается предыдущая инкассация");
        }
    }
    
    /**
     * Every caller already holds this monitor, except possibly the calibration callback, and Java
     * monitors are reentrant, so the nested synchronized call does not block. It stores user in
     * the field so that collect can put it on the MoneyCollection.
     */
    private synchronized void onMoneyCollection(MoneyCollectionInitiator initiator, final ServerUser user, final CashUnit cu) {
        UserAction.getInstance().update();
        this.user = user;
        log.info("Запрос на инкассацию, инициатор: " + initiator);
        try {
            collect(initiator, cu);
        } finally {
            setFree();
        }
        log.info("Проинкассировано");
    }
    
    private void collect(MoneyCollectionInitiator initiator, CashUnit cu) {
        
        log.info("Инкассируем " + box);
        
        context.getServerConnector()
                .sendEvent(new Event(EventType.MoneyCollection, "" + initiator + "," + box.getDeviceClass()));
        
        
        Keeper keeper = box.collect(cu);
        
        // A null keeper skips the Z-report update, numbering, printing and sending.
        if (keeper != null) {
            try {
                // Hardware and person initiators pass the keeper as the first argument of
                // setCurrentMCSum; any other initiator passes it as the second.
                if ((initiator == MoneyCollectionInitiator.CashInHardware ||
                        initiator == MoneyCollectionInitiator.CashInPerson)) {
                    ServiceZReportStorage.getInstance().setCurrentMCSum(keeper, null);
                } else {
                    ServiceZReportStorage.getInstance().setCurrentMCSum(null, keeper);
                }
                
                // Any exception from the Z-report storage is only logged, and numbering, printing
                // and sending still go ahead.
                ServiceZReportStorage.getInstance().clearAllSnapshots();
            } catch (Exception ex) {
                log.error(ex.getMessage());
                log.error("onMoneyCollection:" + Arrays.toString(ex.getStackTrace()));
            }
            
            // проверяем, не настроено ли получение номера инкассации через
            // последовательность "fiscalkz"
            int id = 0;
            String sqName = AppDefaults.getInstance().getProperty(MONEY_COLLECTION_ID_KEY, null);
            // With "fiscalkz" the id is peeked, not consumed: if that sequence's current value is
            // 41, the id is 42 and the sequence stays at 41. An unset or other value draws next()
            // from collection-id instead.
            if ("fiscalkz".equals(sqName)) {
                try {
                    // получаем номер инкассации из последовательности "fiscalkz-operation-id"
                    Sequence seq = SequenceManager.getInstance().getSequence("fiscalkz-operation-id");
                    id = seq.current() + 1;
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
            } else {
                try {
                    // получаем номер инкассации
                    Sequence seq = SequenceManager.getInstance().getSequence("collection-id");
                    id = seq.next();
                } catch (Exception ex) {
                    log.error("Ошибка при получении номера инкассации: ", ex);
                }
            }
            // The collection time is taken from the keeper's creation time, not from the current
            // clock.
            MoneyCollection mc = new MoneyCollection(id, keeper, box.getDeviceClass(), keeper.getCreated(), user);
            context.getPrinterQueue().print(mc);
            if(context.getFraudQueue() != null){
                context.getFraudQueue().putMoneyCollection(mc);
            } else {
                context.getServerConnector().sendMoneyCollection(mc);
            }
        }
    }
    
    /**
     * Called only from finally blocks, so every accepted request ends with busy false.
     */
    private void setFree() {
        busy = false;
    }
    
    
}
