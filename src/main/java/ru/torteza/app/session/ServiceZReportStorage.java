/*
 * Keeps Z-report takings counters for notes, coins and cashless payments, and stores them as one
 * Java-serialized object in data/servicezreport.obj under the terminal directory. getInstance
 * loads one shared storage on first use and falls back to a new, empty storage when the file
 * cannot be read. The current snapshot collects takings through addZCashSum, mulZCashSum and
 * addZCashlessSum. saveCurrentSnapshot folds the current sums into running totals, appends the
 * snapshot to the history and starts a new snapshot that carries those totals forward. Counter
 * updates and snapshot changes call flushZReport, which rewrites the whole storage, history
 * included, each time.
 */
package ru.torteza.app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.system.util.FileUtil;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceZReportStorage", namespace = "http://soft-logic.ru")
public class ServiceZReportStorage implements Serializable {

    /**
     * Must match the value stored in an existing servicezreport.obj; a mismatch makes readObject
     * throw, and readZReportData then replaces the stored data with an empty storage and writes it
     * out.
     */
    static final long serialVersionUID = 5725861841002378133L;
    /**
     * Static, so it is not written into the serialized file; it only caches the object loaded or
     * created by getInstance.
     */
    private static ServiceZReportStorage instance;
    /**
     * History of closed snapshots, in the order saveCurrentSnapshot appended them. getSnapshots
     * hands out this live list, and clearAllSnapshots replaces it with a new one, so a reference
     * held by a caller goes stale after clearing.
     */
    @XmlElementWrapper(name = "snapshots")
    @XmlElement(name = "snapshot")
    private LinkedList<ServiceZReportSnapshot> snapshots;
    /**
     * Snapshot that receives new takings; saveCurrentSnapshot replaces it with a fresh one, so
     * callers should fetch it again rather than keep a reference.
     */
    @XmlAttribute(name = "currentSnapshot")
    private ServiceZReportStorage.ServiceZReportSnapshot currentSnapshot;
    /**
     * Only stored and returned here; the setter does not flush, so a new value reaches disk only
     * with the next flushZReport.
     */
    @XmlAttribute(name = "customTimeInterval")
    private long timeInterval = 0;
    @XmlAttribute(name = "timeSnapshot")
    private int timeSnapshot;

    /**
     * Used when no readable stored storage exists: empty history, a zeroed current snapshot and
     * zero timeSnapshot.
     */
    public ServiceZReportStorage() {
        snapshots = new LinkedList<ServiceZReportSnapshot>();
        currentSnapshot = new ServiceZReportStorage.ServiceZReportSnapshot();
        timeSnapshot = 0;
    }

    /**
     * Synchronized so concurrent first calls load the file once; readZReportData never returns
     * null, so later calls always get the same object.
     */
    public static synchronized ServiceZReportStorage getInstance() {
        if (instance == null) {
            instance = readZReportData();
        }
        return instance;
    }

    public void setTimeInterval(long customTimeInterval) {
        timeInterval = customTimeInterval;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public int getTimeSnapshot() {
        return timeSnapshot;
    }

    public void setTimeSnapshot(int ntimeSnapshot) {
        timeSnapshot = ntimeSnapshot;
    }

    public ServiceZReportSnapshot getCurrentSnapshot() {
        return currentSnapshot;
    }

    public List<ServiceZReportSnapshot> getSnapshots() {
        return snapshots;
    }

    /**
     * Order matters: saveAll first adds the current sums into the running totals, and only then is
     * the snapshot archived. Its totals are then copied into the next snapshot. Example: cash
     * total 1000 with current note sum 500 gives an archived snapshot with total 1500, and the new
     * current snapshot starts at total 1500 with note sum 0.
     */
    public void saveCurrentSnapshot() {
        try {
            Logger.getLogger("print").info("saveCurrentSnapshot");
            currentSnapshot.saveAll();
            snapshots.add(currentSnapshot);
            ServiceZReportSnapshot oldSnap = currentSnapshot;
            // The copy constructor carries over only the three running totals; keepers and all
            // current counters start empty.
            currentSnapshot = new ServiceZReportSnapshot(oldSnap);
            // saveAll already flushed once, but before the append and the swap, so this second
            // write is what records the history entry and the new current snapshot.
            flushZReport();
        } catch (Exception ex) {
            Logger.getLogger("print").error(Arrays.toString(ex.getStackTrace()), ex);
        }
    }

    /**
     * Only records the two keepers on the current snapshot and does not flush; the next snapshot
     * created by saveCurrentSnapshot does not inherit them.
     */
    public void setCurrentMCSum(Keeper cashBoxKeeper, Keeper coinBoxKeeper) {
        currentSnapshot.setCurrentMCSum(cashBoxKeeper, coinBoxKeeper);
    }

    /**
     * Drops the whole history but leaves the current snapshot and its running totals untouched;
     * the log line shows what remains.
     */
    public void clearAllSnapshots() {
        try {
            snapshots = null;
            snapshots = new LinkedList<ServiceZReportSnapshot>();
            flushZReport();
            Logger.getLogger("print").info("clearAllSnapshots: currentSnapshot = " + currentSnapshot.toMap());
        } catch (Exception ex) {
            Logger.getLogger("print").error(Arrays.toString(ex.getStackTrace()), ex);
        }
    }

    /**
     * A non-static inner class: every snapshot refers to its enclosing storage, so serializing a
     * snapshot also serializes that storage, and the flushZReport calls made here write the
     * enclosing storage.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ServiceZReportSnapshot", namespace = "http://soft-logic.ru")
    public class ServiceZReportSnapshot implements Serializable {

        @XmlAttribute(name = "createdDate")
        private Date createdDate = new Date();
        @XmlAttribute(name = "cashKeeper")
        private Keeper cashKeeper;
        @XmlAttribute(name = "coinKeeper")
        private Keeper coinKeeper;
        @XmlAttribute(name = "cashboxallmc")
        private Sum cashBoxAllMoneyCollectionSum = new Sum(0);
        @XmlAttribute(name = "cashlessboxallmc")
        private Sum cashlessBoxAllMoneyCollectionSum = new Sum(0);
        @XmlAttribute(name = "coinhboxallmc")
        private Sum coinBoxAllMoneyCollectionSum = new Sum(0);
        @XmlAttribute(name = "zcashcount")
        private int zcashcount = 0;
        @XmlAttribute(name = "zcashsum")
        private Sum zcashsum = new Sum(0);
        @XmlAttribute(name = "zcashlesscount")
        private int zcashlesscount = 0;
        @XmlAttribute(name = "zcashlesssum")
        private Sum zcashlesssum = new Sum(0);
        @XmlAttribute(name = "zcoincount")
        private int zcoincount = 0;
        @XmlAttribute(name = "zcoinsum")
        private Sum zcoinsum = new Sum(0);
        @XmlAttribute(name = "zcoinunitcount")
        private int zcoinunitcount = 0;
        @XmlAttribute(name = "znoteunitcount")
        private int znoteunitcount = 0;

        /**
         * Starts a snapshot with every running total and current counter at zero and the creation
         * time set to now.
         */
        public ServiceZReportSnapshot() {
            cashBoxAllMoneyCollectionSum = new Sum(0);
            cashlessBoxAllMoneyCollectionSum = new Sum(0);
            coinBoxAllMoneyCollectionSum = new Sum(0);
            createdDate = new Date();
            zcashsum = new Sum(0);
            zcashcount = 0;
            zcashlesssum = new Sum(0);
            zcashlesscount = 0;
            zcoinsum = new Sum(0);
            zcoincount = 0;
            zcoinunitcount = 0;
            znoteunitcount = 0;
        }

        /**
         * Copies the three running totals as new Sum objects, so adding to one snapshot's totals
         * cannot change the other's. Every current-report counter restarts at zero.
         */
        public ServiceZReportSnapshot(ServiceZReportSnapshot oldSnap) {
            cashBoxAllMoneyCollectionSum = new Sum(oldSnap.getCashBoxAllMoneyCollectionSum());
            cashlessBoxAllMoneyCollectionSum = new Sum(oldSnap.getCashlessBoxAllMoneyCollectionSum());
            coinBoxAllMoneyCollectionSum = new Sum(oldSnap.getCoinBoxAllMoneyCollectionSum());
            createdDate = new Date();
            zcashsum = new Sum(0);
            zcashcount = 0;
            zcashlesssum = new Sum(0);
            zcashlesscount = 0;
            zcoinsum = new Sum(0);
            zcoincount = 0;
            zcoinunitcount = 0;
            znoteunitcount = 0;
        }

        public Keeper getCashKeeper() {
            return cashKeeper;
        }

        public Keeper getCoinKeeper() {
            return coinKeeper;
        }

        /**
         * Covers only the current report (notes, cashless and coins), not the running totals.
         */
        public Sum getAllCurrentSum() {
            return zcashsum.add(zcashlesssum).add(zcoinsum);
        }

        public int getAllCurrentCount() {
            return zcoincount + zcashlesscount + zcashcount;
        }

        /**
         * Java deserialization does not run field initializers of a Serializable class, so a field
         * absent from the stored data comes back null; these getters replace such a null with a
         * zero Sum before use.
         */
        public Sum getCashBoxAllMoneyCollectionSum() {
            if (cashBoxAllMoneyCollectionSum == null) {
                cashBoxAllMoneyCollectionSum = new Sum(0);
            }
            return cashBoxAllMoneyCollectionSum;
        }

        public Sum getCashlessBoxAllMoneyCollectionSum() {
            if (cashlessBoxAllMoneyCollectionSum == null) {
                cashlessBoxAllMoneyCollectionSum = new Sum(0);
            }
            return cashlessBoxAllMoneyCollectionSum;
        }

        public Sum getCoinBoxAllMoneyCollectionSum() {
            if (coinBoxAllMoneyCollectionSum == null) {
                coinBoxAllMoneyCollectionSum = new Sum(0);
            }
            return coinBoxAllMoneyCollectionSum;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public void setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
        }

        public void setCurrentMCSum(Keeper cashBoxKeeper, Keeper coinBoxKeeper) {
            this.cashKeeper = cashBoxKeeper;
            this.coinKeeper = coinBoxKeeper;
        }

        /**
         * Adds each current sum onto its matching running total without resetting the current
         * sums, so calling it twice on the same snapshot counts them twice. Exceptions are only
         * logged.
         */
        public void saveAll() {
            try {

                this.cashlessBoxAllMoneyCollectionSum = this.getCashlessBoxAllMoneyCollectionSum().add(this.zcashlesssum);
                this.cashBoxAllMoneyCollectionSum = this.getCashBoxAllMoneyCollectionSum().add(this.zcashsum);
                this.coinBoxAllMoneyCollectionSum = this.getCoinBoxAllMoneyCollectionSum().add(this.zcoinsum);

                flushZReport();
            } catch (Exception ex) {
                Logger.getLogger("print").error(Arrays.toString(ex.getStackTrace()), ex);
            }
        }

        /**
         * Each map entry contributes nominal times count: type 3 goes to the note sum and note
         * unit count, type 4 to the coin sum and coin unit count, and other types are ignored.
         * Example: 2 units of nominal 100 of type 3 plus 3 units of nominal 5 of type 4 add 200 to
         * the note sum, 15 to the coin sum, 2 and 3 to the unit counts, and one note operation.
         */
        public void addZCashSum(Keeper addedKeeper) {
            if (addedKeeper != null && addedKeeper.getCashUnits() != null) {
                boolean noteUsed = false;
                boolean coinUsed = false;
                for (CashUnit cu : addedKeeper.getCashUnits().keySet()) {
                    int count = addedKeeper.getCashUnits().get(cu);
                    Sum addedSum = new Sum(cu.getNominal().getSum() * count);
                    /* 3 - купюра, 4 - монета */
                    if (cu.getType() == 3) {
                        znoteunitcount += count;
                        noteUsed = true;
                        this.zcashsum = this.zcashsum.add(addedSum);
                    } else if (cu.getType() == 4) {
                        zcoinunitcount += count;
                        this.zcoinsum = this.zcoinsum.add(addedSum);
                        coinUsed = true;
                    }
                }

                // One keeper counts as exactly one operation, and notes take precedence: a keeper
                // holding both notes and coins increments only the note operation count. A keeper
                // with neither type counts nothing.
                if (noteUsed) {
                    zcashcount++;
                } else if (coinUsed) {
                    zcoincount++;
                }

                flushZReport();
            }
        }

        /**
         * Reverses the unit counts that addZCashSum added, type by type, and combines each sum
         * with nominal times count through Sum.mul. The operation counts are not changed, and a
         * null keeper or unit map leaves everything as it was without flushing.
         */
        public void mulZCashSum(Keeper muledKeeper) {
            if (muledKeeper != null && muledKeeper.getCashUnits() != null) {
                for (CashUnit cu : muledKeeper.getCashUnits().keySet()) {
                    int count = muledKeeper.getCashUnits().get(cu);
                    Sum muledSum = new Sum(cu.getNominal().getSum() * count);
                    /* 3 - купюра, 4 - монета */
                    if (cu.getType() == 3) {
                        znoteunitcount -= muledKeeper.getCashUnits().get(cu);
                        this.zcashsum = this.zcashsum.mul(muledSum);
                    } else if (cu.getType() == 4) {
                        zcoinunitcount -= muledKeeper.getCashUnits().get(cu);
                        this.zcoinsum = this.zcoinsum.mul(muledSum);
                    }
                }
                flushZReport();
            }
        }

        /**
         * Null or non-positive amounts are ignored entirely: no count, no sum, no write. Each
         * accepted call counts as one cashless operation.
         */
        public void addZCashlessSum(Sum addedSum) {
            if (addedSum != null && addedSum.getSum() > 0) {
                this.zcashlesscount++;
                this.zcashlesssum = this.zcashlesssum.add(addedSum);

                flushZReport();
            }
        }

        /**
         * Any exception is logged and the map built so far is returned, so callers can receive a
         * map with only some of the keys.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> resultMap = new HashMap<String, Object>();
            try {
                resultMap.put("createdDate", this.createdDate);                                                              /* Дата и время открытия смены */
                resultMap.put("cashlessboxAllMCS", this.getCashlessBoxAllMoneyCollectionSum());                             /* Общая сумма безналичной валюты за всю смену */
                resultMap.put("cashboxAllMCS", this.getCashBoxAllMoneyCollectionSum());                                     /* Общая сумма купюр за всю смену */
                resultMap.put("coinboxAllMCS", this.getCoinBoxAllMoneyCollectionSum());                                     /* Общая сумма монет за всю смену */
                // Cash total is notes plus coins; the next line adds cashless on top for the grand
                // total. Both use the null-guarding getters.
                resultMap.put("cashcoinboxAllMCS", this.getCashBoxAllMoneyCollectionSum().add(this.getCoinBoxAllMoneyCollectionSum()));   /* Общая сумма наличной валюты за всю смену */
                resultMap.put("commonboxAllMCS", this.getCashBoxAllMoneyCollectionSum().add(this.getCoinBoxAllMoneyCollectionSum()).add(this.getCashlessBoxAllMoneyCollectionSum())); /* Общая сумма всей валюты за всю смену */
                resultMap.put("cashboxkeeper", this.cashKeeper);                                                     /* Купюроприёмник */
                resultMap.put("coinboxkeeper", this.coinKeeper);                                                     /* Монетоприёмник */
                resultMap.put("cashcount", this.zcashcount);                                                                    /* Количество операций приёма купюр текущего Z-отчёта */
                resultMap.put("cashboxCurrentMCS", this.zcashsum);                                                           /* Сумма купюр текущего Z-отчёта */
                resultMap.put("cashlesscount", this.zcashlesscount);                                                                /* Общее количество операций приёма безнала текущего Z-отчёта */
                resultMap.put("cashlessboxCurrentMCS", this.zcashlesssum);                                              /* Сумма безналичной валюты текущего Z-отчёта */
                resultMap.put("coincount", this.zcoincount);                                                                    /* Общее количество операций приёма монет текущего Z-отчёта */
                resultMap.put("coinboxCurrentMCS", this.zcoinsum);                                                           /* Сумма монет наличной валюты текущего Z-отчёта */
                // Same value as getAllCurrentCount, and the sum on the line after matches
                // getAllCurrentSum.
                resultMap.put("operationcount", this.zcoincount + this.zcashlesscount + this.zcashcount);                                   /* Общее количество операций приёма всей валюты текущего Z-отчёта */
                resultMap.put("commonboxCurrentMCS", this.zcashsum.add(this.zcashlesssum).add(this.zcoinsum));                  /* Сумма купюр\монет\безнала = вся валюта текущего Z-отчёта */
                resultMap.put("coinunitcount", this.zcoinunitcount);                                                            /* Количество приёма монет текущего Z-отчёта */
                resultMap.put("noteunitcount", this.znoteunitcount);                                                            /* Количество приёма купюр  текущего Z-отчёта */
                resultMap.put("cashunitcount", this.znoteunitcount + this.zcoinunitcount);                                                /* Количество приёма всех купюр\монет текущего Z-отчёта */
                resultMap.put("coinboxAllMCS", this.coinBoxAllMoneyCollectionSum);
            } catch (Exception ex) {
                Logger.getLogger("print").info("ServiceZReportStorege: toMap.Exception = " + Arrays.toString(ex.getStackTrace()));
            }
            return resultMap;
        }
    }

    /**
     * Any failure, whether a missing file, an unreadable stream, a serialVersionUID mismatch or an
     * object of another type, leaves s null and ends in a new empty storage.
     */
    private static ServiceZReportStorage readZReportData() {

        Logger log = Logger.getLogger("print");
        // Turning off additivity stops log4j from passing this logger's events to parent
        // appenders.
        log.setAdditivity(false);
        log.info("*************** Начинаю чтение сессионных данных ***************");
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        ServiceZReportStorage s = null;

        try {
            fis = new FileInputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "servicezreport.obj"));
            ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();
            if (obj instanceof ServiceZReportStorage) {
                s = (ServiceZReportStorage) obj;
            }
        } catch (Exception ex) {
            log.error(Arrays.toString(ex.getStackTrace()), ex);
        } finally {
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed directly only when the object stream was never created.
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ex) {
                    log.error(Arrays.toString(ex.getStackTrace()), ex);
                }
            } else {
                FileUtil.close(fis);
            }
            log.info("readZReportData = " + s);
            // Runs inside finally, so the fallback storage is created and written at once, and a
            // damaged or incompatible file is overwritten with empty data.
            if (s == null) {
                s = new ServiceZReportStorage();
                s.flushZReport();
            }
        }
        log.info("********************* Закончил чтение *********************");
        return s;
    }

    /**
     * Writes the whole storage, current snapshot and history, on every call. It is written to a
     * temporary file first, which then replaces the previous file.
     */
    public void flushZReport() {
        Logger log = Logger.getLogger("print");
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            String path = SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "servicezreport.obj";
            // Writes to a sibling .tmp file so the existing servicezreport.obj stays intact until
            // the new content is complete.
            fos = new FileOutputStream(FileUtil.checkFile(path + ".tmp"));
            fos.getChannel().force(true);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.flush();
            // Forces the serialized bytes to the device before the rename, so the moved file is
            // not left with content still unwritten.
            fos.getFD().sync();
            oos.close();
            // An atomic replace means readers see either the previous file or the complete new
            // one, never a partial write.
            Files.move(Paths.get(path + ".tmp"), Paths.get(path), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            log.info("flushZReport success");
        } catch (Exception ex) {
            log.setAdditivity(false);
            log.error(Arrays.toString(ex.getStackTrace()), ex);

        } finally {
            // On success the stream is already closed; closing a closed stream has no effect, so
            // this only matters on the error path.
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ex) {
                    log.setAdditivity(false);
                    log.error(Arrays.toString(ex.getStackTrace()), ex);
                }
            } else {
                FileUtil.close(fos);
            }
        }
    }
}
