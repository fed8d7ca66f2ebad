/*
 * Keeps one QueueData in memory and writes it to disk after each change: first to the .tmp copy,
 * then to the main file. On startup the constructor opens both files and reads the main file,
 * falling back to the copy and then to an empty queue. Payments, group payments and money
 * collections share one financial list in arrival order. Their getters return only the run of one
 * kind at the head, so the sender must delete that run before the next kind surfaces. Other
 * reports live either in per-kind lists (put/get/delete) or as single values keyed by name
 * (set/get/deleteValue).
 */
package ru.torteza.srv.queue;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * Очередь отложенной отправки на сервер, сохраняемая на диск (основной файл и копия .tmp) после
 * каждого изменения. Платежи, групповые платежи и инкассации идут одной финансовой очередью в
 * порядке поступления; прочие отчеты хранятся по видам.
 */
public class Queue {

    /**
     * Never null once the constructor returns, because readData falls back to a new QueueData.
     */
    private QueueData queueData;
    private Logger log;
    /**
     * Set when a file cannot be opened or a save fails; after the constructor nothing here clears
     * it. It is reported through getStatus and makes getAllOperations throw.
     */
    private boolean diskError;

    /**
     * Either stream stays null if opening failed; saveData then refuses to write.
     */
    private ObjectReadWriteStream mainFile;
    private ObjectReadWriteStream tmpFile;
    /**
     * May be null; it is only notified when a write throws.
     */
    private DiskErrorListener listener;

    public Queue(String fileName, DiskErrorListener listener) {
        this.listener = listener;
        // With additivity off, queue messages go only to the appenders of the "net" logger, not to
        // parent loggers.
        log = Logger.getLogger("net");
        log.setAdditivity(false);

        printFileSize(fileName);
        printFileSize(fileName + ".tmp");

        // If the second open throws, mainFile may already be set while tmpFile stays null;
        // saveData treats that as a disk error too.
        try {
            mainFile = new ObjectReadWriteStream(fileName);
            tmpFile = new ObjectReadWriteStream(fileName + ".tmp");
            diskError = false;
        } catch (Exception ex) {
            log.error("Ошибка при чтении хранилища", ex);
            diskError = true;
        }
        // Runs even after an open failure; reading from a null stream throws, the exception is
        // caught, and the queue starts empty in memory.
        readData();
    }

    public synchronized QueueStatus getStatus() {
        // Age is converted from milliseconds to whole minutes by integer division, e.g. 150000 ms
        // gives 2; size counts only financial records.
        QueueStatus qs = new QueueStatus(queueData.getAge() / 60000, queueData.getSize(), diskError, queueData.isRemoteLock());
        // Keeps the debug log quiet while the queue is empty.
        if (qs.getSize() > 0 || qs.getTimeout() > 0) {
            log.debug("Состояние очереди " + qs);
        }
        return qs;
    }

    public synchronized void putOperation(Operation operation) {
        // A null operation is ignored without saving.
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            saveData();
        }
    }

    public synchronized void putGroupOperation(GroupOperation operation) {
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            saveData();
        }
    }

    /**
     * Returns the result of saving; on false the collection still stays in the in-memory queue.
     */
    public synchronized boolean putMoneyCollection(MoneyCollection mc) {
        if (mc != null) {
            log.info("Добавлена инкассация: " + mc);
            queueData.getFinancialQueue().add(mc);
            return saveData();
        }
        // Nothing to store counts as success.
        return true;
    }

    /**
     * Платежи (не групповые) с начала финансовой очереди, до первой записи другого вида.
     */
    public synchronized Operation[] getOperations() {
        // Scanning stops at the first record of another kind; for a queue [Op, Op, Group, Op] only
        // the first two are returned, and if the head is not a plain payment the result is null.
        List<Operation> op = new LinkedList<Operation>();
        for (Object obj : queueData.getFinancialQueue()) {
            if (obj instanceof Operation && !(obj instanceof GroupOperation)) {
                op.add((Operation) obj);
            } else {
                break;
            }
        }
        return op.isEmpty() ? null : op.toArray(new Operation[op.size()]);
    }

    public synchronized GroupOperation[] getGroupOperations() {
        List<GroupOperation> op = new LinkedList<GroupOperation>();
        // Same head-run rule: returns null unless the financial queue starts with a group payment.
        for (Object obj : queueData.getFinancialQueue()) {
            if (obj instanceof GroupOperation) {
                op.add((GroupOperation) obj);
            } else {
                break;
            }
        }
        return op.isEmpty() ? null : op.toArray(new GroupOperation[op.size()]);
    }

    public synchronized MoneyCollection[] getMoneyCollections() {
        List<MoneyCollection> mcs = new LinkedList<MoneyCollection>();
        // Returns the collections at the head only, so a collection queued after payments is not
        // returned until those payments are deleted.
        for (Object obj : queueData.getFinancialQueue()) {
            if (obj instanceof MoneyCollection) {
                mcs.add((MoneyCollection) obj);
            } else {
                break;
            }
        }
        return mcs.isEmpty() ? null : mcs.toArray(new MoneyCollection[mcs.size()]);
    }

    /**
     * Все платежи финансовой очереди, групповые тоже (для выгрузки).
     */
    public synchronized Operation[] getAllOperations() throws IOException {
        // While the store is in error, export fails with an exception instead of returning the
        // in-memory contents.
        if (diskError) {
            throw new IOException("Ошибка хранилища очереди");
        }
        List<Operation> op = new LinkedList<Operation>();
        // Unlike the head-run getters, this scans the whole queue and skips money collections
        // instead of stopping at them.
        for (Object obj : queueData.getFinancialQueue()) {
            if (obj instanceof Operation) {
                op.add((Operation) obj);
            }
        }
        return op.isEmpty() ? null : op.toArray(new Operation[op.size()]);
    }

    public synchronized void deleteOperations(Operation[] opers) {
        // Records are removed by equals, not by position, so the array need not match the head
        // order.
        deleteFinancial(opers);
    }

    public synchronized void deleteGroupOperations(GroupOperation[] opers) {
        deleteFinancial(opers);
    }

    public synchronized void deleteMoneyCollections(MoneyCollection[] mcs) {
        deleteFinancial(mcs);
    }

    public synchronized void putAdvStatistics(List<AdvStatistic> statistics) {
        // A null or empty batch is ignored; a whole batch is appended and saved once.
        if (statistics != null && !statistics.isEmpty()) {
            queueData.getReports("advStatistics").addAll(statistics);
            saveData();
        }
    }

    public synchronized void putNetworkDevices(NetworkDevice[] devices) {
        // Passing null removes the stored value instead of storing null.
        setValue("networkDevices", devices);
    }

    public synchronized NetworkDevice[] getNetworkDevices() {
        // Returns null when no value is stored.
        return (NetworkDevice[]) queueData.getValues().get("networkDevices");
    }

    public synchronized void deleteNetworkDevices(NetworkDevice[] devices) {
        // Removes the entry only if it is still the same object that was read (see deleteValue).
        deleteValue("networkDevices", devices);
    }

    public synchronized void putModemState(ModemState state) {
        setValue("modemState", state);
    }

    public synchronized ModemState getModemState() {
        return (ModemState) queueData.getValues().get("modemState");
    }

    public synchronized void deleteModemState(ModemState state) {
        deleteValue("modemState", state);
    }

    public synchronized void deleteUpdateStatus(UpdateState state) {
        // Update states are kept as a list, so the single item is wrapped in an array for delete.
        delete("updateStates", new UpdateState[] {state});
    }

    public synchronized void setDiskSpace(Integer space) {
        setValue("diskSpace", space);
    }

    public synchronized Integer getDiskSpace() {
        return (Integer) queueData.getValues().get("diskSpace");
    }

    public synchronized void setSystemInfo(SystemInfo info) {
        setValue("systemInfo", info);
    }

    public synchronized SystemInfo getSystemInfo() {
        return (SystemInfo) queueData.getValues().get("systemInfo");
    }

    public synchronized void setEnvRiskFactors(EnvRiskFactors erf) {
        setValue("envRiskFactors", erf);
    }

    public synchronized EnvRiskFactors getEnvRiskFactors() {
        return (EnvRiskFactors) queueData.getValues().get("envRiskFactors");
    }

    public synchronized void putEvent(Event item) {
        // The kind string is the list key: put, get and delete of one report type must use the
        // same string, here "events".
        put("events", item);
    }
    public synchronized Event[] getEvents() {
        // The empty array only supplies the element type; the result is null when nothing is
        // queued.
        return get("events", new Event[0]);
    }
    public synchronized void deleteEvents(Event[] items) {
        delete("events", items);
    }
    public synchronized void putDeviceStatus(DeviceStatus item) {
        put("statuses", item);
    }
    public synchronized DeviceStatus[] getDeviceStatuses() {
        return get("statuses", new DeviceStatus[0]);
    }
    public synchronized void deleteDeviceStatuses(DeviceStatus[] items) {
        delete("statuses", items);
    }
    public synchronized void putDeviceInfo(DeviceInfo item) {
        put("infos", item);
    }
    public synchronized DeviceInfo[] getDeviceInfo() {
        return get("infos", new DeviceInfo[0]);
    }
    public synchronized void deleteDeviceInfos(DeviceInfo[] items) {
        delete("infos", items);
    }
    public synchronized void putStatistics(Statistics item) {
        put("statistics", item);
    }
    public synchronized Statistics[] getStatistics() {
        return get("statistics", new Statistics[0]);
    }
    public synchronized void deleteStatistics(Statistics[] items) {
        delete("statistics", items);
    }
    public synchronized void putSaleConfirm(SaleConfirm item) {
        put("saleConfirms", item);
    }
    public synchronized SaleConfirm[] getSaleConfirms() {
        return get("saleConfirms", new SaleConfirm[0]);
    }
    public synchronized void deleteSaleConfirms(SaleConfirm[] items) {
        delete("saleConfirms", items);
    }
    public synchronized void putCommandResult(CommandResult item) {
        put("commandResults", item);
    }
    public synchronized CommandResult[] getCommandResults() {
        return get("commandResults", new CommandResult[0]);
    }
    public synchronized void deleteCommandResults(CommandResult[] items) {
        delete("commandResults", items);
    }
    public synchronized void putDemand(Demand item) {
        put("demands", item);
    }
    public synchronized Demand[] getDemands() {
        return get("demands", new Demand[0]);
    }
    public synchronized void deleteDemand(Demand[] items) {
        delete("demands", items);
    }
    public synchronized void putJamm(JammInfo item) {
        put("jamms", item);
    }
    public synchronized JammInfo[] getJamms() {
        return get("jamms", new JammInfo[0]);
    }
    public synchronized void deleteJamm(JammInfo[] items) {
        delete("jamms", items);
    }
    public synchronized void putNetworkStatistics(NetworkStatistics item) {
        put("networkStatistics", item);
    }
    public synchronized NetworkStatistics[] getNetworkStatistics() {
        return get("networkStatistics", new NetworkStatistics[0]);
    }
    public synchronized void deleteNetworkStatistics(NetworkStatistics[] items) {
        delete("networkStatistics", items);
    }
    public synchronized void putCbcStatus(CbcStatus item) {
        put("cbcStates", item);
    }
    public synchronized CbcStatus[] getCbcStates() {
        return get("cbcStates", new CbcStatus[0]);
    }
    public synchronized void deleteCbcStates(CbcStatus[] items) {
        delete("cbcStates", items);
    }
    public synchronized void putZReportInfo(ZReportInfo item) {
        put("zReportInfos", item);
    }
    public synchronized ZReportInfo[] getZReportInfos() {
        return get("zReportInfos", new ZReportInfo[0]);
    }
    public synchronized void deleteZReportInfo(ZReportInfo[] items) {
        delete("zReportInfos", items);
    }
    public synchronized void putDispenserBoxInfo(BoxInfo item) {
        put("boxInfos", item);
    }
    public synchronized BoxInfo[] getDispenserBoxInfos() {
        return get("boxInfos", new BoxInfo[0]);
    }
    public synchronized void deleteDispenserBoxInfos(BoxInfo[] items) {
        delete("boxInfos", items);
    }
    public synchronized void putDispenserBoxStatus(BoxStatus item) {
        put("boxStatuses", item);
    }
    public synchronized BoxStatus[] getDispenserBoxStatuses() {
        return get("boxStatuses", new BoxStatus[0]);
    }
    public synchronized void deleteDispenserBoxStatuses(BoxStatus[] items) {
        delete("boxStatuses", items);
    }
    public synchronized void putDispenserBoxAmount(BoxAmount item) {
        put("boxAmounts", item);
    }
    public synchronized BoxAmount[] getDispenserBoxAmounts() {
        return get("boxAmounts", new BoxAmount[0]);
    }
    public synchronized void deleteDispenserBoxAmounts(BoxAmount[] items) {
        delete("boxAmounts", items);
    }
    public synchronized AdvStatistic[] getAdvStatistics() {
        return get("advStatistics", new AdvStatistic[0]);
    }
    public synchronized void deleteAdvStatistics(AdvStatistic[] items) {
        delete("advStatistics", items);
    }
    public synchronized void putUpdateStatus(UpdateState item) {
        put("updateStates", item);
    }
    public synchronized UpdateState[] getUpdateStates() {
        return get("updateStates", new UpdateState[0]);
    }

    public synchronized boolean isRemoteLock() {
        return queueData.isRemoteLock();
    }

    public synchronized void setRemoteLock(boolean remoteLock) {
        // Saves only when the flag actually changes, so repeated calls with the same value do not
        // touch the disk.
        if (queueData.isRemoteLock() != remoteLock) {
            queueData.setRemoteLock(remoteLock);
            saveData();
        }
    }

    private void put(String kind, Object item) {
        // Null items are skipped; each accepted item triggers its own save.
        if (item != null) {
            log.info("Добавлено (" + kind + "): " + item);
            queueData.getReports(kind).add(item);
            saveData();
        }
    }

    private <T> T[] get(String kind, T[] empty) {
        // getReports creates the list if the kind is new, so a read of an unused kind also adds an
        // empty entry that is saved with the next write.
        List<Object> list = queueData.getReports(kind);
        // toArray with a zero-length typed array allocates a new array of that runtime type, so
        // the caller gets a snapshot it can iterate outside the lock.
        return list.isEmpty() ? null : list.toArray(empty);
    }

    private void delete(String kind, Object[] items) {
        if (items != null) {
            for (Object o : items) {
                // Removes the first element equal to o; items that were already removed are only
                // logged.
                if (!queueData.getReports(kind).remove(o)) {
                    log.error("Ошибка при удалении из очереди (" + kind + "): " + o);
                }
            }
            // Saves once after the whole batch, even if nothing was actually removed.
            saveData();
        }
    }

    private void deleteFinancial(Object[] items) {
        if (items != null) {
            for (Object o : items) {
                // Removes the first record equal to o.
                if (queueData.getFinancialQueue().remove(o)) {
                    log.info("Удалено из финансовой очереди " + o);
                } else {
                    log.error("Ошибка при удалении из финансовой очереди " + o);
                }
            }
            saveData();
        }
    }

    private void setValue(String kind, Object value) {
        if (value == null) {
            queueData.getValues().remove(kind);
        } else {
            queueData.getValues().put(kind, value);
        }
        // Saves on every call, even if the same value was stored again.
        saveData();
    }

    /**
     * Удаляет значение, только если оно не заменено новым после чтения.
     */
    private void deleteValue(String kind, Object value) {
        // The identity check keeps newer data: if state A was read and sent, and state B was
        // stored meanwhile, deleteModemState(A) leaves B in place.
        if (value != null && queueData.getValues().get(kind) == value) {
            queueData.getValues().remove(kind);
            saveData();
        }
    }

    private void readData() {
        try {
            log.info("Read main store");
            // A read error or an empty file leaves queueData null, which sends control to the .tmp
            // copy.
            queueData = (QueueData) mainFile.readObject();
        } catch (Exception ex) {
            log.info("Error on read main store: " + ex.getMessage());
        }
        if (queueData == null) {
            // Because saveData writes the .tmp copy before the main file, the copy holds the
            // latest state if the main write failed.
            try {
                log.info("Read secondary store");
                queueData = (QueueData) tmpFile.readObject();
            } catch (Exception ex) {
                log.info("Error on read secondary store: " + ex.getMessage());
            }
        }
        if (queueData == null) {
            // With both files unreadable the queue starts empty, and the next save overwrites both
            // files.
            queueData = new QueueData();
        } else {
            log.info("Store contains: " + queueData);
        }
    }

    private boolean saveData() {
        // Missing streams mean the constructor failed; this is flagged without calling the
        // listener.
        if (mainFile == null || tmpFile == null) {
            diskError = true;
            return false;
        }
        try {
            // The order matters for recovery: the copy is complete before the main file is
            // written, matching the read order in readData.
            tmpFile.writeObject(queueData);
            mainFile.writeObject(queueData);
            return true;
        } catch (Exception ex) {
            diskError = true;
            // The listener is called on every failed save, not only the first.
            if (listener != null) {
                listener.onDiskError();
            }
            log.error("Ошибка при сохранении данных: ", ex);
            return false;
        }
    }

    /**
     * Close errors are ignored so that the second file is still closed.
     */
    public void close() {
        if (mainFile != null) {
            try {
                mainFile.close();
            } catch (IOException ex) {
            }
        }
        if (tmpFile != null) {
            try {
                tmpFile.close();
            } catch (IOException ex) {
            }
        }
    }

    private void printFileSize(String name) {
        File f = new File(name);
        // canRead is false both for a missing file and for one without read permission; both are
        // logged as n/a.
        if (f.canRead()) {
            log.info(f.getAbsolutePath() + ", size=" + f.length());
        } else {
            log.info(f.getAbsolutePath() + ", n/a");
        }
    }
}
