/*
 * Drives an EBDS bill validator on a serial port. A polling loop in run compares each device
 * status with the previous one and turns the changes into status notifications, events, mutex
 * locks and credited cash units. An inner task flashes firmware files in 32-byte blocks. run and
 * updateFirmware share the updateTask field: updateFirmware only queues a task, and the loop runs
 * it on its next cycle, then clears lastStatus to force a full re-initialisation. Firmware is
 * copied to a temporary file before download, so a device later found in flash-download mode can
 * be resumed from the block it reports, and UpdateFile reuses the same file-selection logic to
 * publish whether newer app or bill-set files exist.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.ValidatorUpdateTask;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator {

    /**
     * Protocol wrapper over port; the firmware task uses port directly only to switch baud rates
     * around a fast download.
     */
    private EbdsApi api;
    private DeviceInfo info;
    private SerialPort port;
    /**
     * ISO code a bill must carry to be credited; see getCashByNote.
     */
    private String currency;

    /**
     * Thrown when the newest matching file is not newer than the device; updateConcrete reports it
     * as a result, and UpdateFile treats it as no update.
     */
    class UpToDateVersionException extends Exception {
        public UpToDateVersionException(String message) {
            super(message);
        }
    }

    /**
     * Both arguments are required; a null throws IllegalArgumentException naming that argument.
     * info starts with only type, vendor and port name, and model, serial and firmware fields are
     * filled on the first initialisation pass of run.
     */
    public Driver(SerialPort port, String currency) {
        super("cashin");
        if (port == null) {
            throw new IllegalArgumentException("port");
        }
        if (currency == null) {
            throw new IllegalArgumentException("currency");
        }
        this.port = port;
        this.currency = currency;
        api = new EbdsApi(port);

        info = new DeviceInfo(DeviceType.Ebds);
        info.setVendor("Mei");
        info.setPort(port.getName());
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Runs until the thread is interrupted, polling every 100 ms. lastStatus holds the previous
     * poll so each branch below fires once on a change rather than on every poll, and a null
     * lastStatus means the device must be re-initialised. An IOException inside a cycle releases
     * the mutex, reports ConnectionError and keeps looping; an IOException from open ends the
     * thread, and api is closed on every exit.
     */
    @Override
    public void run() {
        log.info("Start");
        log.info("Port: " + port.getName());
        log.info("Params: " + port.getParams());
        log.info("Driver: " + info.getDeviceType());
        log.info("Currency: " + currency);
        try {
            UpdateFile updf = null;
            EbdsStatus lastStatus = null;
            boolean canStack = false;
            api.open();
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(100L);
                try {
                    // The enable flag is re-sent every cycle, so a change to it takes effect on
                    // the next poll.
                    if (enable) {
                        api.enable();
                    } else {
                        api.disable();
                    }

                    EbdsStatus status = api.poll();
                    // Raw data is dumped only when the status differs from the previous poll, so
                    // the log shows changes only.
                    if (!status.equals(lastStatus)) {
                        api.debugData(status.getData());
                    }

                    // A device found in flash-download mode with no task pending is treated as an
                    // unfinished update, and a task whose listener drops its messages is created
                    // to resume it from the temporary copy.
                    if (updateTask == null && status.isFlashDownload()) {
                        updateTask = new LocalValidatorUpdateTask(new File(PathUtils.getFirmwaresPath()), new LocalUpdateFirmwareListener());
                    }

                    // The task runs synchronously in this thread, so polling stops until it
                    // finishes; lastStatus is then cleared so the device identity is read again.
                    if (updateTask != null) {
                        notifyStatus(ValidatorStatus.Servicing);
                        updateTask.update();
                        updateTask = null;
                        notifyStatus(ValidatorStatus.Ok);
                        lastStatus = null;
                    }

                    // Initialisation sends returnCash and unsetCashPolicy before identity is read,
                    // and re-polls so the transition checks below use this fresh status.
                    if (lastStatus == null) {
                        api.returnCash();
                        api.unsetCashPolicy();

                        status = api.poll();
                        log.info("------------------------------------------------------------------------");
                        log.info("Bill validator info:");
                        String type = api.getAccessorType();
                        log.info("Model: " + type);
                        info.setModel(type);
                        String serial = api.getAccessorSerialNumber();
                        log.info("Serial: " + serial);
                        info.setSerial(serial);
                        log.info("Variant: " + api.getAccessorVariant());
                        log.info("Variant ID: " + api.getAccessorVariantId());
                        log.info("Application part number: " + api.getAccessorApplicationPartNumber());
                        log.info("Application ID: " + api.getAccessorApplicationId());
                        info.setFirmware(api.getAccessorVariant());
                        info.setFirmware1(api.getAccessorApplicationPartNumber() + "/" + api.getAccessorApplicationId());
                        info.setFirmware2(api.getAccessorVariantPart() + "/" + api.getAccessorVariantId());

                        // UpdateFile is built once per run with the model read on the first pass
                        // and is reused after later re-initialisations.
                        if (updf == null) {
                            updf = new UpdateFile(type);
                        }
                        // getVersionInfo queries the device's part numbers and scans the firmware
                        // folder; null means neither an app nor a bill-set file is newer.
                        String updateInfo = updf.getVersionInfo();
                        if (updateInfo != null) {
                            info.setUpdateInfo(updateInfo);
                            info.setHasUpdate(true);
                        } else {
                            info.setUpdateInfo(null);
                            info.setHasUpdate(false);
                        }

                        log.info("Note description: ");
                        // Note indices are tried from 1 up to 50, and listing stops at the first
                        // index without a description.
                        for (int i = 1; i <= 50; i++) {
                            Note n = api.getNoteDescription(i);
                            if (n == null) {
                                break;
                            }
                            log.info("    " + n);
                        }
                        log.info("---");

                        // EMPTY replaces null as the baseline compared against in the checks
                        // below, which all dereference lastStatus.
                        lastStatus = EbdsStatus.EMPTY;
                        notifyStatus(ValidatorStatus.Init);
                    }
                    // Accepting
                    if (status.isAccepting() && !lastStatus.isAccepting()) {
                        log.info("Accepting");
                        api.unsetCashPolicy();
                        notifyEvent(Event.Insert);
                        mutex.lock();
                    }
                    // EscrowPosition
                    if (status.isEscrowed() && !lastStatus.isEscrowed()) {
                        // Escrow calls lockNoWait rather than lock; a refused bill is returned and
                        // the mutex released at once.
                        mutex.lockNoWait();
                        log.info("Escrow position");
                        if (cashStorage != null) {
                            // The bill is stacked only if it resolves to a cash unit of the
                            // configured currency and the storage permits it; otherwise it is
                            // returned.
                            CashUnit bill = getCashByNote(status);
                            if (bill != null && cashStorage.cashPermit(bill)) {
                                log.info("Укладываю купюру");
                                // canStack records that this driver approved the bill. The Stacked
                                // branch credits a bill only while it is set.
                                canStack = true;
                                api.stackCash();
                            } else {
                                log.info("Прием купюры запрещен");
                                api.returnCash();
                                mutex.unlock();
                            }
                        } else {
                            log.error("CashStorage is null, Stack cash is not permit");
                            api.returnCash();
                            mutex.unlock();
                        }
                    }
                    // Stacking
                    if (status.isStacking() && !lastStatus.isStacking()) {
                        log.info("Stacking");
                    }
                    // Stacked
                    if (status.isStacked() && !lastStatus.isStacked()) {
                        log.info("Stacked");
                        notifyStatus(ValidatorStatus.Ok);
                        // The denomination is read again from the current status and not carried
                        // over from escrow. If it cannot be resolved, canStack stays set and
                        // nothing is credited.
                        if (canStack) {
                            if (cashStorage != null) {
                                CashUnit bill = getCashByNote(status);
                                if (bill != null) {
                                    cashStorage.addCash(bill);
                                    notifyCash(bill);
                                    log.info("Bill stacked " + bill);
                                    canStack = false;
                                } else {
                                    log.error("Get unknown bill id=" + status.getBillCode() + ". Can't add bill");
                                }
                            } else {
                                log.error("CashStorage is null, Can't add bill");
                            }
                        } else {
                            log.error("Flag CanStack is not set, Can't add bill");
                        }

                        // The cash policy is reset and the mutex released whether or not the bill
                        // was credited.
                        api.unsetCashPolicy();
                        mutex.unlock();
                    }
                    // Idling
                    if (status.isIdling() && !lastStatus.isIdling() && !status.isStacking() && !status.isStacked()) {
                        log.info("Idling");
                        mutex.unlock();
                        notifyStatus(ValidatorStatus.Ok);
                    }
                    // Returning
                    if (status.isReturning() && !lastStatus.isReturning()) {
                        log.info("Returning");
                        mutex.unlock();
                    }
                    // Returned
                    if (status.isReturned() && !lastStatus.isReturned()) {
                        log.info("Returned");
                        api.unsetCashPolicy();
                        mutex.unlock();
                    }
                    // Cheated
                    if (status.isCheated() && !lastStatus.isCheated()) {
                        log.info("Cheated");
                    }
                    // Rejected
                    if (status.isRejected() && !lastStatus.isRejected()) {
                        log.info("Rejected");
                        notifyEvent(Event.CommonReject);
                        mutex.unlock();
                    }
                    // Jammed
                    if (status.isJammed() && !lastStatus.isJammed()) {
                        log.info("Jammed");
                        notifyStatus(ValidatorStatus.JammInHead);
                        mutex.unlock();
                    }
                    // StackerFull
                    if (status.isStackerFull() && !lastStatus.isStackerFull()) {
                        log.info("StackerFull");
                        notifyStatus(ValidatorStatus.StackOverflow);
                        mutex.unlock();
                    }
                    // стекер выведен или отсутствует
                    if (!status.isCassetteAttached() && lastStatus.isCassetteAttached()) {
                        log.info("Stack out");
                        notifyStatus(ValidatorStatus.StackOut);
                    }
                    // Paused
                    if (status.isPaused() && !lastStatus.isPaused()) {
                        log.info("Paused");
                    }
                    // Calibration
                    if (status.isCalibration() && !lastStatus.isCalibration()) {
                        log.info("Calibration");
                    }
                    // PowerUp
                    if (status.isPowerUp() && !lastStatus.isPowerUp()) {
                        log.info("Power Up");
                    }
                    // InvalidCommand
                    if (status.isInvalidCommand() && !lastStatus.isInvalidCommand()) {
                        log.info("Invalid Command");
                        mutex.unlock();
                    }
                    // Failure
                    if (status.isFailure() && !lastStatus.isFailure()) {
                        log.info("Failure");
                        mutex.unlock();
                    }

                    // Stored only after a cycle completes; a cycle that threw IOException keeps
                    // the old baseline, so its transitions are seen again on the next poll.
                    lastStatus = status;

                } catch (IOException ex) {
                    mutex.unlock();
                    log.error(ex, ex);
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
        } catch (IOException ex) {
            notifyStatus(ValidatorStatus.ConnectionError);
            log.error(ex, ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag after sleep was interrupted; the loop has already been
            // left.
            log.error(ex, ex);
            Thread.currentThread().interrupt();
        } finally {
            api.close();
        }

        log.info("Stop thread");
    }

    @Override
    public String toString() {
        return "Ebds " + info;
    }

    /**
     * Resolves the bill from the status's extended data. It returns null if that data is absent,
     * if the note's ISO code differs from currency (RUR is accepted when currency is RUB), or if
     * no CashFactory exists for the note's code. The nominal is base times ten to the exponent:
     * base 5 with exponent 2 gives a Sum of 500.0.
     */
    private CashUnit getCashByNote(EbdsStatus status) {
        if (status.getExtendedData() == null) {
            log.error("ExtData is null");
            return null;
        }

        Note note = api.createNote(status.getExtendedData());
        log.info("Note=" + note);
        if (!(currency.equals(note.getIsoCode()) || "RUB".equals(currency) && "RUR".equals(note.getIsoCode()))) {
            log.error("Multicurrency is not supported");
            return null;
        }
        CashFactory factory = CashFactory.getInstance(note.getIsoCode());
        if (factory == null) {
            return null;
        }
        CashUnit unit = factory.getCashUnitByNominal(new Sum(note.getBase() * Math.pow(10, note.getExponent())));
        log.info("CashUnit=" + unit);
        return unit;
    }

    /**
     * Only queues the task, and run executes it on its next cycle; a call while a task is already
     * pending is ignored, listener included.
     */
    @Override
    public void updateFirmware(File updateFolder, UpdateFirmwareListener listener) {
        if (updateTask == null) {
            log.info("Create task for update");
            updateTask = new LocalValidatorUpdateTask(updateFolder, listener);
        }
    }

    /**
     * Sends firmware in 32-byte blocks, or 64-byte blocks when the device accepts a higher baud
     * rate, picking files in updateFolder by model prefix and firmware type and reporting outcomes
     * to listener.
     */
    private class LocalValidatorUpdateTask implements ValidatorUpdateTask {

        private static final int BLOCK_LENGTH = 32;
        private final UpdateFirmwareListener listener;
        private final File updateFolder;

        public LocalValidatorUpdateTask(File updateFolder, UpdateFirmwareListener listener) {
            this.listener = listener;
            this.updateFolder = updateFolder;
        }

        /**
         * Single-file image lookup; the type must already be lower case. For example "scl83x" maps
         * to mei-sc83 and "scn83" to mei-scn83, because "n" cannot follow "sc" in the first
         * pattern. It throws if the type matches neither pattern or the file is absent.
         */
        private File getFirmwareFile(String type) throws Exception {
            File firmwareFile;
            if (type.matches("sc(l|m|xl|)?83.*")) {
                firmwareFile = new File(updateFolder, "mei-sc83");
            } else if (type.matches("scn(l|m|xl|)?83.*")) {
                firmwareFile = new File(updateFolder, "mei-scn83");
            } else {
                throw new Exception("Unknown device type: " + type);
            }

            if (!firmwareFile.exists()) {
                throw new FileNotFoundException(firmwareFile.getAbsolutePath() + " not found");
            }
            return firmwareFile;
        }
        private static final String APP = "app";
        private static final String BILLSET = "billset";

        /**
         * Accepts file names beginning with the given prefix; used to list every version of one
         * image.
         */
        private class FirmwareFileNameFilter implements FilenameFilter {

            private String prefix;

            public FirmwareFileNameFilter(String namePrefix) {
                this.prefix = namePrefix;
            }

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(this.prefix);
            }
        }
//        Возвращает номер версии по её формату
        private int getPostfix(File firmwareFile) {
            // The last three characters of the file name are parsed as an int, so a name ending in
            // "112" gives 112 and a non-numeric tail throws NumberFormatException.
            return Integer.parseInt(firmwareFile.getName().substring(firmwareFile.getName().length() - 3));
        }
//        Возвращает номер версии по её формату
        private int getPostfix(String version) {
            // Same rule for a part number read from the device, so file and device versions
            // compare as three-digit numbers.
            return Integer.parseInt(version.substring(version.length() - 3));
        }

        /**
         * Picks the highest-versioned file named model prefix, "-", firmwareType, plus "-" and the
         * lower-cased variant for billset, and compares it with the device's part number
         * (application part for app, variant part for billset). Files ending 105 and 112 against a
         * device at 110 return the 112 file, while a device at 112 raises
         * UpToDateVersionException. No matching file raises FileNotFoundException. Part numbers
         * are read from the device on each call.
         */
        private File getFirmwareFile(String type, String firmwareType) throws Exception {
            String number = null;
            String variant = null;

            String modelNamePrefix;
            if (type.toLowerCase().matches("sc(l|m|xl|)?83.*")) {
                modelNamePrefix = "mei-sc83";
            } else if (type.toLowerCase().matches("scn(l|m|xl|)?83.*")) {
                modelNamePrefix = "mei-scn83";
            } else {
                throw new Exception("Unknown device type: " + type);
            }
            if (firmwareType.equals(APP)) {
                number = api.getAccessorApplicationPartNumber();
            }

            if (firmwareType.equals(BILLSET)) {
                number = api.getAccessorVariantPart();
                variant = api.getAccessorVariant();
            }

            File[] files = updateFolder.listFiles(new FirmwareFileNameFilter(modelNamePrefix + "-" + firmwareType + (firmwareType == BILLSET ? "-" + variant.toLowerCase() : "")));
            if (files.length > 0) {
                File firmwareFile = files[0];
                // Linear scan for the largest postfix; on a tie the file listed earlier is kept.
                for (int i = 1; i < files.length; i++) {
                    if (getPostfix(files[i]) > getPostfix(firmwareFile)) {
                        firmwareFile = files[i];
                    }
                }

                if (getPostfix(firmwareFile) <= getPostfix(number)) {
                    throw new UpToDateVersionException("current " + firmwareType + " v." + getPostfix(number) + " is up to date. File v." + getPostfix(firmwareFile));
                }

                return firmwareFile;
            } else {
                throw new FileNotFoundException(firmwareType + " file not found");
            }
        }

        /**
         * Tries the app image, then the bill set; only a FileNotFoundException from both leads to
         * the single-file image. Other failures and up-to-date results are reported inside
         * updateConcrete and do not trigger that fallback.
         */
        @Override
        public void update() {
            boolean firmwarenotfound = false;
            boolean cashnotfound = false;

            try {
                updateConcrete(APP);
            } catch (FileNotFoundException ex) {
                firmwarenotfound = true;
            }
            try {
                updateConcrete(BILLSET);
            } catch (FileNotFoundException ex) {
                cashnotfound = true;
            }

            if (firmwarenotfound && cashnotfound) {
                try {
                    updateConcrete("");
                } catch (FileNotFoundException ex) {
                }
            }
        }

        /**
         * Downloads one image. A fresh download copies the chosen file to mei-tmp plus
         * firmwareType in updateFolder and starts at block 0, while a device already in
         * flash-download mode is sent that copy from the block after the one it reports. The copy
         * is deleted only after a completed download. FileNotFoundException is reported and
         * rethrown for update's fallback, and other errors are only reported.
         */
        private void updateConcrete(String firmwareType) throws FileNotFoundException {
            long startTime = System.currentTimeMillis();
            String iddevice = "<unknown device>";

            RandomAccessFile raf = null;
            File firmwareFileCopy = new File(updateFolder, "mei-tmp-" + firmwareType);
            try {
                EbdsStatus status = api.poll();
                int blockNumber;
                 if (status.isFlashDownload()) {
                                    log.info("Restore updating " + firmwareType);
                    // With no copy to resume from, it waits 15 s and returns without notifying the
                    // listener; the run loop creates another task while the device stays in this
                    // mode.
                    if (!firmwareFileCopy.exists()) {
                        log.error("The file to restore " + firmwareType + " does not exist in " + updateFolder.getAbsolutePath());
                        ThreadUtil.sleep(15_000);
                        return;
                    }

                    byte[] extendedData = status.getExtendedData();

                    // The first four extended-data bytes each contribute four bits, most
                    // significant first: bytes 0, 1, 2, 3 give 0x0123 = 291, so sending resumes at
                    // block 292.
                    blockNumber = (extendedData[0] << 12 | extendedData[1] << 8 | extendedData[2] << 4 | extendedData[3]) & 0xFFFF;
                    blockNumber++;
                    raf = new RandomAccessFile(firmwareFileCopy, "r");
                    log.info("Download firmware from file: " + firmwareFileCopy.getAbsolutePath());
                    if (raf.length() % BLOCK_LENGTH != 0) {
                        throw new Exception("Data size is not a multiple of " + BLOCK_LENGTH);
                    }
                } else {
                    blockNumber = 0;
                
                    String type = api.getAccessorType();
                    if (type == null) {
                        throw new Exception("Unknown device type: null");
                    }
                    type = type.toLowerCase();

                    iddevice = type + " " + api.getValidatorInfo().getFirmware().toLowerCase();

                    // An empty firmwareType selects the single-file image.
                    File firmwareFile = "".equals(firmwareType) ? getFirmwareFile(type) : getFirmwareFile(type, firmwareType);
                    log.info("Download firmware from file: " + firmwareFile.getAbsolutePath());
                    
                    // The copy is made before any block is sent, so it exists if the transfer is
                    // cut off.
                    FileUtils.copyFile(firmwareFile, firmwareFileCopy);

                    raf = new RandomAccessFile(firmwareFile, "r");
                    if (raf.length() % BLOCK_LENGTH != 0) {
                        throw new Exception("Data size is not a multiple of " + BLOCK_LENGTH);
                    }
                    
                    api.startDownloadFirmware();
                }

                int countBlocks;
                byte[] data;

                boolean fastDownloadEnabled = false;
                boolean shortLastBlock = false;

                // When setMaxBaudRate returns params, the port is reopened with them, and the
                // previous params are kept for the finally block below.
                SerialParams maxBaudParams = api.setMaxBaudRate();
                SerialParams oldSerialParams = null;

                if (maxBaudParams != null) {
                    port.close();
                    oldSerialParams = port.getParams();
                    port.putParams(maxBaudParams);
                    port.open();
                    fastDownloadEnabled = true;
                }

                if (fastDownloadEnabled) {
                    // Fast blocks are 64 bytes. Since the length is a multiple of 32, any
                    // remainder is exactly 32 bytes and becomes a short last block: 160 bytes give
                    // 2 full blocks plus 1 short one, so countBlocks is 3.
                    countBlocks = (int) (raf.length() / (BLOCK_LENGTH * 2));
                    if (raf.length() - ((countBlocks * BLOCK_LENGTH) * 2) != 0) {
                        countBlocks++;
                        shortLastBlock = true;
                    }
                    data = new byte[BLOCK_LENGTH * 2];
                } else {
                    countBlocks = (int) (raf.length() / BLOCK_LENGTH);
                    data = new byte[BLOCK_LENGTH];
                }

                int countErrors = 0;

                log.info("countBlocks: " + countBlocks);
                log.info("blockNumber: " + blockNumber);
                // A reported block beyond the end restarts the transfer from 0.
                if (blockNumber > countBlocks) {
                    blockNumber = 0;
                }

                try {
                    ThreadUtil.sleep(50);

                    // Each call returns the next block to send. A negative value n counts as an
                    // error, and block -n - 1 is sent again, so -6 repeats block 5. The tenth
                    // consecutive error finishes the download and aborts, and any success resets
                    // the count.
                    while (blockNumber < countBlocks) {
                        if (fastDownloadEnabled) {
                            if (shortLastBlock && blockNumber == countBlocks - 1) {
                                data = new byte[BLOCK_LENGTH];
                                raf.seek(blockNumber * (BLOCK_LENGTH * 2));
                                raf.read(data, 0, BLOCK_LENGTH);
                                blockNumber = api.fastBlockDownloadFirmware(data, blockNumber);
                            } else {
                                raf.seek(blockNumber * (BLOCK_LENGTH * 2));
                                raf.read(data, 0, BLOCK_LENGTH * 2);
                                blockNumber = api.fastBlockDownloadFirmware(data, blockNumber);
                            }
                        } else {
                            raf.seek(blockNumber * BLOCK_LENGTH);
                            raf.read(data, 0, BLOCK_LENGTH);
                            blockNumber = api.blockDownloadFirmware(data, blockNumber);
                        }

                        if (blockNumber < 0) {
                            if (++countErrors >= 10) {
                                api.finishDownloadFirmware();
                                throw new Exception("Device sends more than 10 consecutive errors");
                            }
                            blockNumber = -blockNumber - 1;
                        } else {
                            countErrors = 0;
                        }

                        log.info("Loaded " + blockNumber + "/" + countBlocks);
                    }
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    // The original serial params are restored even when the transfer throws.
                    if (fastDownloadEnabled) {
                        port.close();
                        port.putParams(oldSerialParams);
                        port.open();
                    }
                }
                // After the last block the device gets 20 s, then is polled every second until it
                // leaves flash-download mode.
                log.info("sleep 20s...");
                ThreadUtil.sleep(20_000);
                while (api.poll().isFlashDownload()) {
                    log.info("sleep 1s...");
                    ThreadUtil.sleep(1_000);
                }
                // Elapsed whole seconds, e.g. 95432 ms gives "updating time: 95 sec".
                String message = "updating time: " + ((System.currentTimeMillis() - startTime) / 1000) + " sec";
                log.info(message);
                listener.onResut(iddevice + ": " + message);
                
                //удаляем временный файл
                if (firmwareFileCopy.exists()) {
                    FileUtils.deleteQuietly(firmwareFileCopy);
                }               
                api.finishDownloadFirmware();

            } catch (FileNotFoundException ex) {
                log.error(iddevice + ": " + ex.getMessage());
                listener.onError(iddevice + ": " + ex.getMessage());
                throw ex;
            } catch (UpToDateVersionException ex) {
                log.info(iddevice + ": " + ex.getMessage());
                listener.onResut(iddevice + ": " + ex.getMessage());
                return;
            } catch (Exception ex) {
                log.error(iddevice + ": " + ex.getMessage());
                listener.onError(iddevice + ": " + ex.getMessage());
            } finally {
                // Closes whichever file was opened, the original or the copy, on every exit.
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Used for automatic resume and version probing: both callbacks log an empty line and drop the
     * message.
     */
    class LocalUpdateFirmwareListener implements UpdateFirmwareListener {

        public LocalUpdateFirmwareListener() {
        }

        @Override
        public void onResut(String mesasge) {
            log.info("");
        }

        @Override
        public void onError(String message) {
            log.info("");
        }
    }

    /**
     * Reports whether newer app or bill-set files exist for a model, using a task over the common
     * firmware folder.
     */
    class UpdateFile {

        //Задание на версии 
        private LocalValidatorUpdateTask updt;
        private String type;

        public UpdateFile(String type) {
            this.type = type;
            updt = new LocalValidatorUpdateTask(new File(PathUtils.getFirmwaresPath()), new LocalUpdateFirmwareListener());
        }

        /**
         * Any failure, including an up-to-date result, is logged and treated as no update. With
         * both newer it returns text like "App: 112 BillSet: 45", and with only the bill set newer
         * the text starts with a space.
         */
        public String getVersionInfo() {

            File updFileApp = null;
            File updFileBillSet = null;

            try {
                log.info("Try to find app. Type: " + type);
                updFileApp = updt.getFirmwareFile(type, "app");
            } catch (Exception ex) {
                log.info(ex);
            }
            try {
                log.info("Try to find billset. Type: " + type);
                updFileBillSet = updt.getFirmwareFile(type, "billset");
            } catch (Exception ex) {
                log.info(ex);
            }

            if (updFileApp == null && updFileBillSet == null) {
                return null;
            }

            String updFileStr = "";
            if (updFileApp != null) {
                updFileStr += "App: " + updt.getPostfix(updFileApp);
            }
            if (updFileBillSet != null) {
                updFileStr += " BillSet: " + updt.getPostfix(updFileBillSet);
            }
            return updFileStr;
        }
    }
}
