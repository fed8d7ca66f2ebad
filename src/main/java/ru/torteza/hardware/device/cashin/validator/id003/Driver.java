/*
 * Drives an ID003 bill validator over a serial port. The constructor fills the DeviceInfo, builds
 * an Id003Api and loads a per-currency bill table. run() opens the port and polls the device every
 * 150 ms until the thread is interrupted. The inherited enable flag is applied on every poll.
 * Other actions run only when the polled status differs from the previous one: notifications,
 * escrow stack/return decisions, crediting cashStorage and locking or unlocking the inherited
 * mutex. A null previous status forces a reset, and an I/O error sets it back to null, so the next
 * pass resets the device again.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;
import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Драйвер для купюроприемников стандарта Id003
 */
public class Driver extends Validator {

    /**
     * Protocol layer built over the constructor's port; run() opens it, drives every command
     * through it and closes it when the thread ends.
     */
    private Id003Api api;
    /**
     * Reported by getInfo() and toString(); run() overwrites the model and firmware once
     * identification succeeds after init.
     */
    private DeviceInfo info = new DeviceInfo(DeviceType.Id003);
    /**
     * Counts recovery resets issued by tryRestore(); the unit-disable and idle statuses (26, 17)
     * clear it on every poll.
     */
    private int resetCount;
    /**
     * Таблица купюр
     */
    private Map<Integer, CashUnit> billTable;

    /**
     * Создание драйвера
     * @param port Используемый порт
     * @param currency валюта
     */
    public Driver(SerialPort port, String currency) {
        // The vendor, model and port set below replace the DeviceInfo defaults until run()
        // identifies the device.
        super("cashin");
        log.info(port.getName()+": "+port.getParams());
        info.setVendor("CashCode");
        info.setModel("ID003");
        info.setPort(port.getName());
        log.debug("Id003 instance");
        api = new Id003Api(port);        
        log.debug("Id003 created succsessfully");
        // Called last so an unsupported currency aborts construction with IllegalArgumentException
        // instead of leaving a driver without a bill table.
        billTableLoad(currency);
    }

    /**
     * Загрузка таблицы купюр
     * @param currency Валюта
     */
    protected final void billTableLoad(String currency) {
        try {
            // The class name is built from the currency, e.g. "RUB" loads BillTableResource_RUB in
            // this package; a missing class, failed instantiation or wrong type all end in the
            // catch below.
            BillTableResource resource = (BillTableResource)Class.forName(
                    "ru.torteza.hardware.device.cashin.validator.id003.BillTableResource_"+currency).newInstance();
            billTable = resource.getBillTable();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver "+this.getClass().getName()+
                    " doesn't support currency "+currency);
        }
    }

    /**
     * Основной цикл опроса валидатора
     */
    @Override
    public void run() {
        log.debug("Start thread");
        // Declared outside the inner try so it survives I/O errors; null means "device not yet
        // reset" and triggers a reset on the next pass.
        Id003Status lastStatus = null;
        try {
            // bill and canStack carry the escrowed note from the escrow poll to a later stacked
            // poll, which may be several iterations later.
            CashUnit bill = null;
            boolean canStack = false;
            Id003Status currStatus = null;
            log.debug("Try to open serial port "+api.getPort());
            // A failure here skips the loop entirely; the outer catch logs it and finally still
            // closes the API.
            api.open();
            log.debug("Port is open. Start pooling");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                if (lastStatus == null) {
                    log.debug("Last status is null. Send reset");
                    api.reset();
                    log.info("Active country: "+api.getActiveCountry()+", "+
                            BU.toString(api.getSupportCountries()));
                }
                // Paces polling; an interrupt during the sleep lands in the InterruptedException
                // handler, which re-sets the flag so the loop exits.
                Thread.sleep(150);
                currStatus = api.poll();
                // 27 - init, 26 - unit disable
                if (lastStatus != null && lastStatus.getStatus() == 27 &&
                        !lastStatus.equals(currStatus)) {
                    // Runs once, on the first poll whose status differs from a previous init (27).
                    // It identifies the device, logs the boot version and reports Init. Bill types
                    // and security are configured only if the new status is unit disable (26).
                    log.debug("Init done. Set options");
                    Id003Info id003Info = api.identification();
                    info.setModel(id003Info.getInterfaceType()+"/ID003");
                    info.setFirmware(id003Info.getSoftwareVersion()+"");
                    log.info(id003Info);
                    String boot = api.getBootVersion();
                    log.info("boot version="+boot);
                    notifyStatus(ValidatorStatus.Init);
                    if (currStatus.getStatus() == 26) {
                        log.debug("Set enable bill types");
                        api.enableBillTypes();
                        log.debug("Set secure bill types");
                        api.secure();
                    }
                }
                // Unlike the switch below, this runs even when the status is unchanged. A change
                // of the enable flag is therefore sent to the device within one poll, and the
                // device is re-commanded on each poll until it reports the matching state.
                switch(currStatus.getStatus()) {
                    case 26: // unit disable
                        resetCount = 0;
                        if (enable) {
                            api.enable();
                        }
                        break;
                    case 17: // idle
                        resetCount = 0;
                        if (!enable) {
                            api.disable();
                        }
                        break;
                }
                // Repeated statuses stop here, so notifications, mutex changes and escrow commands
                // fire once per transition.
                if (currStatus.equals(lastStatus)) {
                    continue;
                }
                switch(currStatus.getStatus()) {
                    case 26:
                        log.info("unit disable");
                        mutex.unlock();
                        notifyStatus(ValidatorStatus.Ok);
                        break;
                    case 17:
                        log.info("idle");
                        mutex.unlock();
                        notifyStatus(ValidatorStatus.Ok);
                        break;
                    // Accepting starts a new note: the previous bill is dropped and the mutex
                    // stays locked until a stacked, reject, return, failure or similar status
                    // unlocks it.
                    case 18:
                        log.info("Accepting");
                        bill = null;
                        notifyEvent(Event.Insert);
                        mutex.lock();
                        break;
                    case 19:
                        log.info("Escrow position");
                        // Without a cash storage the note is always returned, because there is
                        // nowhere to credit it.
                        if (cashStorage != null) {
                            log.info("code="+currStatus.getSubStatus());
                            // The sub-status is the bill code; a code missing from the table gives
                            // null and the note is returned.
                            bill = billTable.get(currStatus.getSubStatus());
                            if (bill != null && cashStorage.cashPermit(bill)) {
                                canStack = true;
                                // canStack is set before stacking so the later stacked status
                                // knows this escrow was accepted by cashStorage.cashPermit.
                                api.stackCash();
                            } else {
                                api.returnCash();
                                log.info("Stack cash is not permit");
                                mutex.unlock();
                            }
                        } else {
                            api.returnCash();
                            log.info("CashStorage is null, Stack cash is not permit");
                            mutex.unlock();
                        }
                        break;
                    case 20:
                        log.info("Stacking");
                        break;
                    case 21:
                        log.info("Vend valid");
                        break;
                    case 22: // stacked
                        // canStack is cleared after crediting, so a later stacked status with no
                        // new escrow adds nothing.
                        if (canStack) {
                            if (cashStorage != null) {
                                if (bill != null) {
                                    cashStorage.addCash(bill);
                                    notifyCash(bill);
                                    log.info("Bill stacked "+bill);
                                    canStack = false;
                                } else {
                                    log.error("Get unknown bill id="+currStatus.getSubStatus()+
                                            ". Can't add bill");
                                }
                            } else {
                                log.error("CashStorage is null, Can't add bill");
                            }
                        } else {
                            log.error("Flag CanStack is not set, Can't add bill");
                        }
                        // Unlocked in every branch, so a crediting error still frees the mutex.
                        mutex.unlock();
                        break;
                    case 23: // rejecting
                        // Sub-status selects the reject reason; most map to CommonReject, while
                        // the transport and photo-level cases get their own events.
                        switch(currStatus.getSubStatus()) {
                            case 113:
                                log.info("Reject: insert error");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 114:
                                log.info("Reject: mag error");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 115:
                                log.info("Reject: previos bill in head");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 116:
                                log.info("Reject: multiple factor error");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 117:
                                log.info("Reject: transport error");
                                notifyEvent(Event.TransportErrorReject);
                                break;
                            case 118:
                                log.info("Reject: denominating assession error");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 119:
                                log.info("Reject: photo pattern error 1");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 120:
                                log.info("Reject: photo level error");
                                notifyEvent(Event.OpticErrorReject);
                                break;
                            case 121:
                                log.info("Reject: inhibit error");
                                // Logged without sending any event.
                                break;
                            case 122:
                                log.info("Reject: 0x7a");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 123:
                                log.info("Reject: operation error");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 124:
                                log.info("Reject: rejecting action by remaining of bill and such");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 125:
                                log.info("Reject: length error");
                                notifyEvent(Event.CommonReject);
                                break;
                            case 126:
                                log.info("Reject: photo pattern error 2");
                                notifyEvent(Event.CommonReject);
                                break;
                        }
                        // Runs for any reject sub-status, including ones not listed above.
                        mutex.unlock();
                        break;
                    case 24:
                        log.info("Return");
                        mutex.unlock();
                        break;
                    case 25:
                        log.info("Hold");
                        break;
                    case 27:
                        log.info("init");
                        mutex.unlock();
                        break;
                    // All three power-up statuses just reset the device; the mutex is not touched.
                    case 64:
                    case 65:
                    case 66:
                        log.info("Power up");
                        api.reset();
                        break;
                    case 67:
                        log.info("Stask overflow");
                        notifyStatus(ValidatorStatus.StackOverflow);
                        mutex.unlock();
                        break;
                    case 68:
                        log.info("Stack out");
                        notifyStatus(ValidatorStatus.StackOut);
                        break; 
                    case 69:
                        log.info("Bill jamm in head");
                        notifyStatus(ValidatorStatus.JammInHead);
                        // Jam statuses try a limited number of resets before releasing the mutex.
                        tryRestore();
                        mutex.unlock();
                        break;
                    case 70:
                        log.info("Bill jamm in stack");
                        notifyStatus(ValidatorStatus.JammInStack);
                        tryRestore();
                        mutex.unlock();
                        break;
                    case 72:
                        log.info("Cheat?");
                        notifyEvent(Event.CommonReject);
                        break;
                    case 71:
                        log.info("Pause");
                        break;
                    // Failure sub-statuses map to specific ValidatorStatus values; unlisted ones
                    // only unlock the mutex.
                    case 73: // failure
                        switch(currStatus.getSubStatus()) {
                            case 165:
                            case 166:
                                log.info("Fail: transport motor");
                                notifyStatus(ValidatorStatus.TransportMotorError);
                                break;
                            case 162:
                                log.info("Fail: stack motor");
                                notifyStatus(ValidatorStatus.StackMotorError);
                                break;
                            case 176:
                                log.info("fail: boot rom  failure");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 179:
                                log.info("fail: external rom  write failure");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 177:
                                log.info("fail: external rom  failure");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 178:
                                log.info("fail: rom  failure");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 171:
                                log.info("Fail: init stack");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 175:
                                log.info("fail: validator head remove");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                        }
                        mutex.unlock();
                        break;
                    // Unknown codes are logged in hex, e.g. 100 becomes 0x64, and still become
                    // lastStatus so they are logged once per transition.
                    default:
                        log.error("не обработано событие с кодом "+
                                (String.format("0x%02x", currStatus.getStatus())));
                }
                // Updated only after the switch completes; an exception above keeps the old value
                // or, for I/O errors, nulls it.
                lastStatus = currStatus;
                } catch (InterruptedException ex) {
                    // The mutex is freed so waiters are not blocked by a note whose outcome is
                    // unknown.
                    mutex.unlock();
                    log.error(ex.getMessage());
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    mutex.unlock();
                    log.error(ex, ex);
                    notifyStatus(ValidatorStatus.ConnectionError);
                    // Forces a reset and the country query on the next iteration, since the device
                    // state is unknown after a communication error.
                    lastStatus = null;
                }
            }            
        } catch (IOException ex) {
            log.error(ex, ex);
        } finally {
            // Runs even when open() fails or the loop ends by interrupt.
            api.close();
        }
        log.debug("Stop thread");
    }

    @Override
    public String toString() {
        return "Id003Driver "+info;
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Попытка устранить ошибки
     * @throws IOException при ошибке ввода-вывода
     */
    private void tryRestore() throws IOException {
        // The counter increments on every jam transition, but a reset is sent only while it is
        // below 5. For example, the first four jams after the last disable or idle status each
        // reset the device; the fifth and later do not.
        resetCount++;
        if (resetCount < 5) {
            api.reset();
        }
    }
}
