/*
 * Keeps a persistent, ordered financial queue of operations, group operations and money
 * collections in one QueueData list, mirrored to two files. The constructor opens a main file and
 * a ".tmp" file and loads from the main one, falling back to the temporary one and then to an
 * empty QueueData. Each change rewrites the whole QueueData, first to the temporary file and then
 * to the main one; a write failure sets diskError and notifies the DiskErrorListener. The get
 * methods return only the leading run of one item type, so consumers take items in queue order and
 * must delete them before the next type becomes visible.
 */
package ru.torteza.system.util.fraud;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.queue.DiskErrorListener;
import ru.torteza.srv.queue.QueueData;
import ru.torteza.srv.queue.QueueStatus;
import ru.torteza.system.util.ObjectReadWriteStream;

public class FraudQueue {

    private QueueData queueData;
    private Logger log;
    /**
     * Set when the files cannot be opened or a save fails. Nothing here clears it, and getStatus
     * reports it.
     */
    private boolean diskError;

    private ObjectReadWriteStream mainFile;
    private ObjectReadWriteStream tmpFile;
    private DiskErrorListener listener;

    public FraudQueue(String fileName, DiskErrorListener listener) {
        this.listener = listener;
        log = Logger.getLogger("net");
        log.setAdditivity(false);

        printFileSize(fileName);
        printFileSize(fileName + ".tmp");

        // If either stream fails to open, diskError is set and readData still runs. The read then
        // throws, the exception is caught, and the queue starts empty.
        try {
            mainFile = new ObjectReadWriteStream(fileName);
            tmpFile = new ObjectReadWriteStream(fileName + ".tmp");
            diskError = false;
        } catch (Exception ex) {
            log.error("Ошибка при чтении хранилища", ex);
            diskError = true;
        }
        readData();

    }

    public synchronized QueueStatus getStatus() {
        // The age is divided by 60000 with integer division, so 150000 becomes 2 and anything
        // under 60000 becomes 0.
        QueueStatus qs = new QueueStatus(queueData.getAge() / 60000, queueData.getSize(), diskError, queueData.isRemoteLock());
        // Logged only when something is queued or the timeout is positive, which keeps idle
        // polling out of the log.
        if (qs.getSize() > 0 || qs.getTimeout() > 0) {
            log.debug("Состояние очереди " + qs);
        }
        return qs;
    }

    public synchronized ProcessingResult putOperation(Operation operation) {
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            saveData();
        }
        // A null operation is ignored. The result is Ok even if saving fails; a failed save shows
        // up only through diskError and the listener.
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    public synchronized Operation[] getOperations() {
        List<Operation> op = null;
        // Walks from the head and stops at the first item that is not a plain Operation; the extra
        // GroupOperation test keeps group operations out of this list. For a queue [op1, op2,
        // group, op3] it yields [op1, op2], and op3 stays hidden until the group is removed.
        if (!queueData.getFinancialQueue().isEmpty()) {
            op = new LinkedList<>();
            for (Object obj : queueData.getFinancialQueue()) {
                if (obj instanceof Operation && !(obj instanceof GroupOperation)) {
                    op.add((Operation) obj);
                } else {
                    break;
                }
            }
        }
        // Returns null, never an empty array, when nothing qualifies.
        return op != null && !op.isEmpty() ? op.toArray(new Operation[op.size()]) : null;
    }

    public synchronized void deleteOperations(Operation[] opers) {
        if (opers != null) {
            for (Operation op : opers) {
                // remove() drops the first element equal to op. An op that is absent from the
                // queue is only logged.
                if (queueData.getFinancialQueue().remove(op)) {
                    log.info("Удалена операция из финансовой очереди " + op);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + op);
                }
            }
            // One save covers the whole batch, and it happens even when nothing was removed.
            saveData();
        }
    }

    public synchronized ProcessingResult putGroupOperation(GroupOperation operation) {
        if (operation != null) {
            log.info("Добавлена операция: " + operation);
            queueData.getFinancialQueue().add(operation);
            saveData();
        }
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    public synchronized GroupOperation[] getGroupOperations() {
        List<GroupOperation> op = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            op = new LinkedList<>();
            for (Object obj : queueData.getFinancialQueue()) {
                // Uses the same head-only walk as getOperations, here collecting group operations.
                if (obj instanceof GroupOperation) {
                    op.add((GroupOperation) obj);
                } else {
                    break;
                }
            }
        }
        return op != null && !op.isEmpty() ? op.toArray(new GroupOperation[op.size()]) : null;
    }

    public synchronized void deleteGroupOperations(GroupOperation[] opers) {
        if (opers != null) {
            for (GroupOperation op : opers) {
                if (queueData.getFinancialQueue().remove(op)) {
                    log.info("Удалена операция из финансовой очереди " + op);
                } else {
                    log.error("Ошибка при удалении операции из очереди " + op);
                }
            }
            saveData();
        }
    }

    public synchronized boolean putMoneyCollection(MoneyCollection mc) {
        if (mc != null) {
            log.info("Добавлена инкассация: " + mc);
            queueData.getFinancialQueue().add(mc);
            // Unlike the other put methods, this one reports whether the save succeeded. A null
            // collection counts as success and triggers no save.
            return saveData();
        }
        return true;
    }

    public synchronized MoneyCollection[] getMoneyCollections() {
        List<MoneyCollection> mcs = null;
        if (!queueData.getFinancialQueue().isEmpty()) {
            mcs = new LinkedList<>();
            for (Object obj : queueData.getFinancialQueue()) {
                if (obj instanceof MoneyCollection) {
                    mcs.add((MoneyCollection) obj);
                } else {
                    break;
                }
            }
        }
        return mcs != null && !mcs.isEmpty() ? mcs.toArray(new MoneyCollection[mcs.size()]) : null;
    }

    public synchronized void deleteMoneyCollections(MoneyCollection[] mcs) {
        if (mcs != null) {
            for (MoneyCollection mc : mcs) {
                if (queueData.getFinancialQueue().remove(mc)) {
                    log.info("Удалена инкассация из финансовой очереди: " + mc);
                } else {
                    log.error("Ошибка при удалении инкассации: " + mc);
                }
            }
            saveData();
        }
    }

    public boolean isRemoteLock() {
        return queueData.isRemoteLock();
    }

    public synchronized void setRemoteLock(boolean remoteLock) {
        // The lock flag lives in QueueData, so it is saved with the queue and restored by readData
        // after a restart.
        queueData.setRemoteLock(remoteLock);
        saveData();
    }

    private void readData() {
        try {
            log.info("Read main store");
            // A failed or empty main file leaves queueData null, which triggers the fallback read
            // below.
            queueData = (QueueData) mainFile.readObject();
            if (queueData != null) {
                log.info("Success");
            } else {
                log.info("Store have no data");
            }
        } catch (Exception ex) {
            log.info("Error on read main store: " + ex.getMessage());
        }

        if (queueData == null) {
            try {
                log.info("Read secondary store");
                queueData = (QueueData) tmpFile.readObject();
                if (queueData != null) {
                    log.info("Success");
                } else {
                    log.info("Store have no data");
                }
            } catch (Exception ex) {
                log.info("Error on read secondary store: " + ex.getMessage());
            }
        }

        if (queueData == null) {
            // With neither file readable, the queue starts empty, and the next save overwrites
            // both files.
            queueData = new QueueData();
        } else {
            log.info("===========================================================");
            log.info("Store contains: " + queueData);
            log.info("===========================================================");
        }
    }

    private boolean saveData() {
        try {
            //сохраняем предварительную копию
            log.info("Сохраняю предварительную копию");
            // The temporary copy is written first, so if the main write breaks off, the temporary
            // file holds the same state and readData can fall back to it.
            tmpFile.writeObject(queueData);

            //Сохраняем основное хранилище
            log.info("Сохраняю основную копию");
            mainFile.writeObject(queueData);

            return true;
        } catch (Exception ex) {
            diskError = true;
            if (listener != null) {
                listener.onDiskError();
            }
            log.error("Ошибка при сохранении данных: ", ex);
            return false;
        }
    }

    /**
     * Close errors are ignored so that a failure on the main file does not stop the temporary one
     * from being closed.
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

    /**
     * Logs the file's absolute path and length, or "n/a" when it cannot be read; the constructor
     * calls it before the streams are opened.
     */
    private void printFileSize(String name) {
        File f = new File(name);
        if (f.canRead()) {
            log.info(f.getAbsolutePath() + ", size=" + f.length());
        } else {
            log.info(f.getAbsolutePath() + ", n/a");
        }
    }
}
