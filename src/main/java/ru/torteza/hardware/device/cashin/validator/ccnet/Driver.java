/*
 * Drives a bill validator over a serial port. A polling loop in run reads the device status about
 * every 75 ms and resets the device when needed. After init or servicing it reloads the bill table
 * and identity, and it turns each status change into status notifications, insert or reject events
 * and credited cash. The inherited mutex is locked while a bill is being accepted and unlocked
 * when a cycle ends in idle, return, reject, fault, a stacked bill or an exception. updateFirmware
 * only queues an update task, and the polling thread runs that task once the device reports it is
 * disabled.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTable;
import ru.torteza.hardware.device.cashin.validator.Denomination;
import ru.torteza.hardware.device.cashin.validator.DynamicBillTable;
import ru.torteza.hardware.device.cashin.validator.StaticBillTable;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.ValidatorUpdateTask;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

public class Driver extends Validator {

    private final CcnetApi api;
    private final SerialPort port;
    private final DeviceInfo info;
    /**
     * Counts fault resets made by tryRestore; cleared whenever the device reports idle (0x14) or
     * disabled (0x19), so resets stop after four faults in a row without reaching either state.
     */
    private int resetCount = 0;
    /**
     * Set the first time a stacked unit of type 0x04 is seen and never cleared in this class;
     * getExtraTimeout reads it.
     */
    private boolean hasCoin;
    /**
     * Set after a firmware update so that the next poll rereads the bill table and identity and
     * then reports Ok instead of Init.
     */
    private boolean servicing;
    /**
     * Maps device bill ids to cash units; chosen in billTableLoad and refilled with the device's
     * own table after init or servicing.
     */
    private BillTable table;
    private final Updater updater;

    /**
     * Only builds the device info, the API and the updater on the given port; the port is opened
     * later, when run starts.
     */
    public Driver(SerialPort port, String currency) {
        super("cashin");
        this.port = port;
        this.info = new DeviceInfo(DeviceType.Ccnet);
        info.setVendor("CashCode");
        info.setPort(port.getName());
        log.debug("Create CCnetDriver instance");
        api = new CcnetApi(port);
        log.debug("CcnetApi created succsessfully");
        billTableLoad(currency);
        log.info("Валюта купюроприемника: " + currency);
        this.updater = new Updater(api, log);
    }

    /**
     * Chooses the dynamic or static table by the system property. If building either one throws
     * anything, errors included, it falls back to the dynamic table, and a failure of that second
     * attempt is not caught here.
     */
    protected final void billTableLoad(String currency) {
        try {
            if (SystemProp.isDynamicCcnetBilltable()) {
                log.info("Try to load dynamic bill table");
                table = new DynamicBillTable(currency);
            } else {
                log.info("Try to load static bill table");
                table = new StaticBillTable(currency);
            }
            log.info("Success");
        } catch (Throwable ex) {
            log.info("Error, try to load dynamic bill table");
            table = new DynamicBillTable(currency);
            log.info("Success");
        }
    }

    /**
     * Runs until the thread is interrupted. Each pass waits, polls and handles the status, and any
     * exception other than IOException or InterruptedException leaves the loop through the finally
     * block.
     */
    @Override
    public void run() {
        log.info("Start");
        log.info("Port: " + port.getName());
        log.info("Params: " + port.getParams());
        log.info("Driver: " + info.getDeviceType());
        try {
            // canStack records that this driver ordered the current escrowed bill to be stacked,
            // so only such bills are credited at the stacked status. A null lastStatus means the
            // driver must resynchronise with a poll and, usually, a reset.
            boolean canStack = false;
            CcnetStatus lastStatus = null;
            log.debug("Try to open serial port");
            // A failed open is only logged, and the polling loop still starts.
            try {
                api.open();
                log.debug("Порт открыт. Начинаю опрос");
            } catch (IOException ex) {
                log.debug("Не удалось открыть порт");
            }
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // On a fresh start or after an I/O error, a jam status or a returning status
                    // is kept as lastStatus. Because it is kept, the same status on the next poll
                    // matches it and is not handled a second time below. Any other status is
                    // dropped so that a reset is sent.
                    if (lastStatus == null) {
                        lastStatus = api.poll();
                        // при замятии или возврате купюры сброс не отправляется
                        if (lastStatus.getStatus() == 0x43
                                || lastStatus.getStatus() == 0x44
                                || lastStatus.getStatus() == 0x18) {
                            log.info("Jamm. Disable reset.");
                            if (lastStatus.getStatus() == 0x43) {
                                notifyStatus(ValidatorStatus.JammInHead);
                            } else if (lastStatus.getStatus() == 0x44) {
                                notifyStatus(ValidatorStatus.JammInStack);
                            }
                        } else {
                            lastStatus = null;
                        }
                        if (lastStatus == null) {
                            log.debug("Last status is null. Send reset");
                            api.reset();
                            synchronized (sync) {
                                // Waiting on sync rather than sleeping lets a thread that notifies
                                // sync cut the 1 s pause short.
                                sync.wait(1000);
                            }
                        }
                    }
                    // пауза перед следующим опросом
                    synchronized (sync) {
                        // Because this pause runs at the top of every pass, polls come at least 75
                        // ms apart unless sync is notified.
                        sync.wait(75);
                    }
                    CcnetStatus currStatus = api.poll();
                    // The bill table and identity are reread in three cases: the previous status
                    // was Init (0x13) and the status has just changed, the device reports disabled
                    // (0x19) straight after a resynchronisation, or servicing is set. For example,
                    // Init followed by Idle triggers the reread once, and Idle followed by Idle
                    // does not.
                    if (((lastStatus != null) && (lastStatus.getStatus() == 0x13) && (!lastStatus.equals(currStatus))) || ((currStatus.getStatus() == 0x19) && (lastStatus == null) || servicing)) {
                        log.info("Current status = " + currStatus);
                        // During a jam the bill table and identity queries are not sent, and for
                        // servicing the flag then stays set.
                        if (currStatus.getStatus() != 0x43 && currStatus.getStatus() != 0x44) {
                            log.debug("Init done. Set options");
                            BillType[] billTypes = api.billTable();
                            // With a null table from the device, the previously loaded mapping
                            // stays in use.
                            if (billTypes != null) {
                                log.info("Bill table: ");
                                Map<Integer, Denomination> map = new HashMap<Integer, Denomination>();
                                for (BillType bt : billTypes) {
                                    log.info("    " + bt.toString());
                                    map.put(bt.getId(), new Denomination(bt.getCurrency(), bt.getNominal()));
                                }
                                table.setTable(map);
                            } else {
                                log.error("Bill table is wrong");
                            }
                            CcnetInfo ccnetInfo = api.identification();
                            log.info("Part number: " + ccnetInfo.getPartNumber());
                            log.info("Serial number: " + ccnetInfo.getSerialNumber());
                            info.setModel(ccnetInfo.getModel());
                            info.setFirmware(ccnetInfo.getFirmware());
                            updater.checkFirmwareUpdate(info);
                            info.setProto("CCNET");
                            info.setSerial(ccnetInfo.getSerialNumber());
                            log.debug("Part number: " + ccnetInfo.getPartNumber()
                                    + " Serial: " + ccnetInfo.getSerialNumber());
                            // After servicing, the flag is cleared here, so this block runs only
                            // once after an update, and the driver reports Ok because the device
                            // was already known before the update.
                            if (servicing) {
                                servicing = false;
                                notifyStatus(ValidatorStatus.Ok);
                            } else {
                                notifyStatus(ValidatorStatus.Init);
                            }
                        }
                    }
                    // Unlike the switch below, this one runs on every poll even when the status
                    // has not changed. A change of the inherited enable flag therefore reaches the
                    // device within one poll: an idle device is disabled when enable is false, and
                    // a disabled device is enabled when it is true.
                    switch (currStatus.getStatus()) {
                        case 0x14:
                            resetCount = 0;
                            if (!enable) {
                                api.disable();
                            }
                            break;
                        case 0x19:
                            resetCount = 0;
                            if (enable) {
                                api.enable();
                            }
                            // A queued update runs only here, on the polling thread, and polling
                            // waits until it returns. The servicing flag it leaves set makes the
                            // next poll reread the device's data.
                            if (updateTask != null) {
                                notifyStatus(ValidatorStatus.Servicing);
                                updateTask.update();
                                updateTask = null;
                                servicing = true;
                                notifyStatus(ValidatorStatus.Ok);
                            }
                            break;
                    }

                    // A repeated status stops here, so every handler below fires once per change
                    // of status.
                    if (currStatus.equals(lastStatus)) {
                        continue;
                    }
                    switch (currStatus.getStatus()) {
                        // For the power-up statuses 0x10 to 0x12, a reset is sent straight away.
                        case 0x10:
                        case 0x11:
                        case 0x12:
                            log.info("Power up");
                            api.reset();
                            break;
                        case 0x13:
                            log.info("Init");
                            // Init and Idle both unlock the mutex; only Idle also reports Ok.
                            mutex.unlock();
                            break;
                        case 0x14:
                            log.info("Idle");
                            mutex.unlock();
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        case 0x15:
                            log.info("Accepting");
                            notifyEvent(Event.Insert);
                            // Accepting starts a bill cycle, and the mutex stays locked until a
                            // later status or an exception unlocks it.
                            mutex.lock();
                            break;
                        case 0x17:
                            log.info("Stacking");
                            break;
                        case 0x18:
                            log.info("Returning");
                            // The returning status drops any earlier stacking order, so a
                            // following stacked status with no new escrow credits nothing unless
                            // it is type 0x04.
                            canStack = false;
                            mutex.unlock();
                            break;
                        case 0x19:
                            log.info("Unit disable");
                            mutex.unlock();
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        case 0x41:
                            log.info("Stack overflow");
                            notifyStatus(ValidatorStatus.StackOverflow);
                            // Reports the fault first and then tries a limited reset; the mutex is
                            // unlocked after that.
                            tryRestore();
                            mutex.unlock();
                            break;
                        case 0x42:
                            log.info("Stack out");
                            notifyStatus(ValidatorStatus.StackOut);
                            break;
                        case 0x1C:
                            // Reject sub-status 0x68 and any sub-status not listed here raise no
                            // event, but every reject still unlocks the mutex.
                            switch (currStatus.getSubStatus()) {
                                case 0x60:
                                    log.info("Reject: insert error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x61:
                                    log.info("Reject: dielectric error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x62:
                                    log.info("Reject: previos bill in head");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x63:
                                    log.info("Reject: multiple factor error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x64:
                                    log.info("Reject: transport error");
                                    notifyEvent(Event.TransportErrorReject);
                                    break;
                                case 0x65:
                                    log.info("Reject: identification error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x66:
                                    log.info("Reject: verification error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x67:
                                    log.info("Reject: optic error");
                                    notifyEvent(Event.OpticErrorReject);
                                    break;
                                case 0x68:
                                    log.debug("Reject: inhibit error");
                                    break;
                                case 0x6A:
                                    log.info("Reject: operation error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x6C:
                                    log.debug("Reject: length error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x6D:
                                    log.info("Reject: UV");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x92:
                                case 0x93:
                                case 0x94:
                                case 0x95:
                                    log.debug("Reject: barcode");
                                    notifyEvent(Event.CommonReject);
                                    break;
                            }
                            log.debug("отказ");
                            mutex.unlock();
                            break;
                        case 0x43:
                            log.info("Bill jamm in head");
                            notifyStatus(ValidatorStatus.JammInHead);
                            tryRestore();
                            mutex.unlock();
                            break;
                        case 0x44:
                            log.info("Bill jamm in stack");
                            notifyStatus(ValidatorStatus.JammInStack);
                            tryRestore();
                            mutex.unlock();
                            break;
                        case 0x45:
                            log.info("Cheat?");
                            notifyEvent(Event.CommonReject);
                            break;
                        case 0x46:
                            log.info("Pause");
                            break;
                        case 0x1A:
                            log.debug("Hold");
                            break;
                        case 0x47:
                            // Sub-statuses not listed here are not reported, but the mutex is
                            // still unlocked.
                            switch (currStatus.getSubStatus()) {
                                case 0x50:
                                    log.info("Fail: stack motor");
                                    notifyStatus(ValidatorStatus.StackMotorError);
                                    break;
                                case 0x51:
                                case 0x52:
                                    log.info("Fail: transport motor");
                                    notifyStatus(ValidatorStatus.TransportMotorError);
                                    break;
                                case 0x53:
                                    log.info("Fail: align motor");
                                    notifyStatus(ValidatorStatus.AlignMotorError);
                                    break;
                                case 0x54:
                                    log.info("Fail: init stack");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                                case 0x55:
                                    log.info("Fail: optic canal");
                                    notifyStatus(ValidatorStatus.OpticCanalError);
                                    break;
                                case 0x56:
                                    log.info("Fail: magnetic canal");
                                    notifyStatus(ValidatorStatus.MagneticCanalError);
                                    break;
                                case 0x5F:
                                    log.info("Fail: capacitance canal");
                                    notifyStatus(ValidatorStatus.CapacitanceCanalError);
                                    break;
                            }
                            mutex.unlock();
                            break;
                        case 0x1B:
                            //устройство занято
                            log.info("Buzy, sleep 100*" + currStatus.getSubStatus() + " ms");
                            // The sub-status times 100 gives the sleep in milliseconds, so a
                            // sub-status of 3 pauses polling for 300 ms. An interrupt during the
                            // sleep goes to the InterruptedException handler below.
                            Thread.sleep(100 * currStatus.getSubStatus());
                            break;
                        case 0x80:
                            //купюра ждет подтверждения на стекирование
                            log.info("Escrow position, note id: " + currStatus.getSubStatus());
                            // The sub-status is the bill id. The bill is stacked only if the table
                            // knows that id and the storage permits it; in every other case it is
                            // returned and the cycle ends. The mutex stays locked after a stack
                            // order, until the stacked status arrives.
                            if (cashStorage != null) {
                                CashUnit bill = table.get(currStatus.getSubStatus());
                                log.info("Bill=" + bill);
                                if (bill == null || !cashStorage.cashPermit(bill)) {
                                    //купюра не опознана или не может быть принята, возвращаем купюру
                                    api.returnCash();
                                    log.info("Stack cash is not permit");
                                    mutex.unlock();
                                } else {
                                    canStack = true;
                                    api.stackCash();
                                }
                            } else {
                                api.returnCash();
                                log.error("CashStorage is null, Stack cash is not permit");
                                mutex.unlock();
                            }
                            break;
                        case 0x81:
                            CashUnit bill = table.get(currStatus.getSubStatus());
                            log.info("Added note id=" + currStatus.getSubStatus() + ", " + bill);
                            // Once a unit of type 0x04 has been stacked, getExtraTimeout starts
                            // returning 600.
                            if (!hasCoin && bill != null && bill.getType() == 0x04) {
                                hasCoin = true;
                            }
                            //монеты зачисляются без флага canStack
                            if (bill == null || (!canStack && bill.getType() != 0x04)) {
                                // A bill with an id the table does not know, or a non-coin bill
                                // with no stacking order, is only logged here and is never passed
                                // to the storage.
                                log.error("Flag CanStack is not set, Can't add bill");
                            } else {
                                if (cashStorage != null) {
                                    log.info("Notify cash storage");
                                    cashStorage.addCash(bill);
                                    notifyCash(bill);
                                    log.info("Bill stacked " + bill);
                                    // canStack is cleared only after a bill has been credited;
                                    // when the storage is null the order stays set.
                                    canStack = false;
                                } else {
                                    log.error("CashStorage is null, Can't add bill");
                                }
                            }
                            mutex.unlock();
                            break;
                        case 0x82:
                            log.debug("Bill returned");
                            mutex.unlock();
                            break;
                        default:
                            log.debug(String.format("не обработано событие с кодом 0x%02x", currStatus.getStatus()));
                            break;
                    }
                    // Stored only after the handlers have finished. A status whose handling threw
                    // is therefore not recorded, and the IOException path clears lastStatus
                    // anyway.
                    lastStatus = currStatus;
                } catch (InterruptedException ex) {
                    // Unlocks the mutex and sets the interrupt flag again, because it was cleared
                    // when the exception was thrown. The loop condition then ends the thread at
                    // its next check.
                    mutex.unlock();
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    mutex.unlock();
                    log.error(ex, ex);
                    // With lastStatus cleared, the next pass goes through the poll-and-reset path
                    // above before normal polling resumes.
                    lastStatus = null;
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
        } finally {
            log.debug("Stop thread");
            // Closes the device API on every exit from the loop, including exceptions that the
            // loop does not catch.
            api.close();
        }
    }

    /**
     * Carries out one firmware update: it enters update mode, checks the device and its block
     * size, and picks the firmware and version files from the update folder. It writes the
     * firmware block by block with retries, leaves update mode and resets the device. The outcome
     * is reported to the listener, and update itself never throws.
     */
    private class LocalValidatorUpdateTask implements ValidatorUpdateTask {

        private final UpdateFirmwareListener listener;
        private final File updateFolder;

        public LocalValidatorUpdateTask(File updateFolder, UpdateFirmwareListener listener) {
            this.listener = listener;
            this.updateFolder = updateFolder;
        }

        @Override
        public void update() {
            String Iddevice = "<unknown device>";
            try {
                // The label takes the first two firmware characters in lower case; if getting it
                // throws, the label stays at its default for the error report.
                Iddevice = "ccnet " + api.getValidatorInfo().getFirmware().substring(0, 2).toLowerCase();
                String deviceFV = api.getValidatorInfo().getFirmware().trim();
                // Start time used for the duration in the final report.
                long t = System.currentTimeMillis();
                if (api.updateStart()) {
                    log.info("Updating mode activated");
                } else {
                    throw new Exception("Updating mode not activated");
                }
                Thread.sleep(1000);

                if (api.getUpdateStatus() == 0) {
                    log.info("The device is ready for updating");
                } else {
                    throw new Exception("The device is not ready for updating");
                }
                // Subtraction binds tighter than the shift, so a reported value of 8 gives 2 << 7
                // = 256 and a value of 9 gives 512.
                int blockSize = 2 << api.getBlockSize() - 1;

                log.info("Block size: " + blockSize);

                File path = new File(updateFolder, "ccnet");

                if (!path.exists()) {
                    api.updateEnd();
                    throw new Exception("Update directory not found: " + path.getAbsolutePath());
                }

                File filesource = null;
                File fileversion = null;
                // The block size selects the file type. For firmware that starts with "XY" and a
                // size of 256, the files used are ccnet/xy.ssf and ccnet/xy_ssf.version under the
                // update folder; a size of 512 uses .hex and _hex.version instead.
                if (blockSize == 256) {
                    log.info("Type of card: ssc");
                    filesource = new File(path, deviceFV.substring(0, 2).toLowerCase() + ".ssf");
                    fileversion = new File(path, deviceFV.substring(0, 2).toLowerCase() + "_ssf" + ".version");
                } else if (blockSize == 512) {
                    log.info("Type of card: ndeg");
                    filesource = new File(path, deviceFV.substring(0, 2).toLowerCase() + ".hex");
                    fileversion = new File(path, deviceFV.substring(0, 2).toLowerCase() + "_hex" + ".version");
                } else {
                    api.updateEnd();
                    throw new Exception("Unknown type of card with block size: " + blockSize);
                }
                if (!filesource.exists()) {
                    api.updateEnd();
                    throw new Exception("Source file not found: " + filesource.getAbsolutePath());
                }
                if (!fileversion.exists()) {
                    api.updateEnd();
                    throw new Exception("Version file not found: " + fileversion.getAbsolutePath());
                }

                // Without a charset argument, this Commons IO call reads the file with the
                // platform's default encoding.
                String version = FileUtils.readFileToString(fileversion);
                log.info("Firmvare version on device: " + deviceFV);
                log.info("Firmvare version in version file: " + version.trim());
                // If the device already has the version named in the file, update mode is ended
                // and the update is cancelled, and this is reported through the error path.
                if (deviceFV.equalsIgnoreCase(version.trim())) {
                    api.updateEnd();
                    throw new Exception("Versions match: " + version.trim() + ". Updating canceled");
                }
                // Every block holds exactly blockSize data bytes, since the parser pads short
                // blocks with 0xFF.
                List<UpdateBlock> blocks = UpdateParser.parse(filesource, blockSize);
                int curentBlock = 0;
                Thread.sleep(1000);

                log.info("Write updating...");

                for (UpdateBlock data : blocks) {
                    // Each block gets up to five attempts, with 500 ms between them, and a
                    // response of 0xE0 counts as success. After the fifth failure, update mode is
                    // ended and the whole update aborts. curentBlock grows only on success, so it
                    // is the index of the block being sent.
                    for (int i = 0; i < 5; i++) {
                        int responce = api.writeUpdating(data.buildRequest());
                        if (responce == 0xE0) {
                            log.info("Responce for block " + curentBlock + ", attempt" + (i + 1) + ": ok");
                            curentBlock++;
                            break;
                        } else {
                            log.info("Responce for block " + curentBlock + ", attempt" + (i + 1) + ": error");
                            if (i >= 4) {
                                api.updateEnd();
                                throw new Exception("Error writet updating to memory");
                            } else {
                                Thread.sleep(500);
                            }
                        }

                    }
                }
                Thread.sleep(1000);
                // A non-0xE0 answer here aborts without a further updateEnd; the error path then
                // resets the device.
                if (api.updateEnd() == 0xE0) {
                    log.info("Stop updating mode: ok");
                } else {
                    throw new Exception("Stop updating mode error");
                }
                log.info("Expect the device 15 seconds");
                // After a 15 s wait, the reset restarts the device, and the polling loop then sees
                // its new status.
                Thread.sleep(15000);
                log.info("Restarting divice");
                api.reset();
                // Integer division gives whole seconds, so 95,400 ms is reported as 95 sec.
                listener.onResut(Iddevice + ": updating tume: " + (System.currentTimeMillis() - t) / 1000 + " sec");
            } catch (Exception ex) {
                // Any failure is logged and passed to the listener, followed by a 500 ms pause and
                // a reset. Errors in this cleanup are swallowed so that update returns normally.
                // Catching an InterruptedException cleared the flag, so it is set again
                // afterwards.
                try {
                    log.error(ex, ex);
                    listener.onError(Iddevice + ": " + ex.getMessage());
                    Thread.sleep(500);
                    api.reset();
                } catch (Exception e) {
                }
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void updateFirmware(File updateFolder, UpdateFirmwareListener listener) {
        // Only one task can be queued at a time. A call made while a task is pending does nothing
        // and does not notify its listener.
        if (updateTask == null) {
            // A device whose model is "SM" gets an error through the listener at once, and no task
            // is queued.
            if (info == null || "SM".equals(info.getModel())) {
                log.info("Smart card isn't found. Don't create task for update");
                listener.onError("Smart card isn't found");

            } else {
                log.info("Create task for update");
                updateTask = new LocalValidatorUpdateTask(updateFolder, listener);
            }
        }
    }

    @Override
    public String toString() {
        return "CcnetDriver " + info;
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * The device is reset only while resetCount stays below 5 after the increment. The first four
     * faults since the last idle or disabled status reset it; later faults are only reported.
     */
    private void tryRestore() throws IOException {
        resetCount++;
        if (resetCount < 5) {
            log.info("Try reset device");
            api.reset();
        }
    }

    /**
     * Returns 600 once any coin-type unit has been stacked and 0 before that; the unit is not
     * fixed in this class.
     */
    public int getExtraTimeout() {
        return hasCoin ? 600 : 0;
    }
}
