/*
 * Keeps per-event counters for one cash or coin acceptor in a serialized file, so the counts
 * survive restarts. The constructor checks the file path and device class, then loads the saved
 * StoreData or starts a new one. addEvent bumps one counter and rewrites the file right away.
 * resetStatistics folds the counters into a Statistics record, swaps in an empty StoreData and
 * rewrites the file. Both mutators are synchronized on the store and share the sd field, which
 * readData makes sure is non-null after construction.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public class StatisticStore  {
    private File file;
    /**
     * Holds the current counters and the period start; a reset replaces this object rather than
     * clearing it.
     */
    private StoreData sd;
    private DeviceClass deviceClass;
    private Logger log;
    
    /**
     * Throws IllegalArgumentException for a null class or for any class other than CashAcceptor
     * and CoinAcceptor; the file check runs first, so a FileUtilException can be thrown before
     * that.
     */
    public StatisticStore(String name, DeviceClass deviceClass) throws FileUtilException {
        file = FileUtil.checkFile(name);
        
        if (deviceClass == null){
            throw new IllegalArgumentException("Нуждаюсь в DeviceClass");
        }else if (deviceClass != DeviceClass.CashAcceptor
                && deviceClass != DeviceClass.CoinAcceptor){
            throw new IllegalArgumentException("Неверный DeviceClass");
        }
        this.deviceClass = deviceClass;
        log =Logger.getLogger("app");
        // Stops records from also reaching parent appenders; the setting applies to the shared
        // "app" logger as a whole, not just to this store.
        log.setAdditivity(false);
        // Must run after log is assigned, because readData logs its failures.
        readData();
    }

    /**
     * Counts one occurrence and persists it at once, so every event costs a full file write; a
     * missing key starts at 1, and three Insert calls leave Insert=3.
     */
    public synchronized void addEvent(Event event) {
        Map<Event, Integer> stat = sd.getStat();
        if (stat.get(event) == null) {
            stat.put(event, 1);
        } else {
            stat.put(event, stat.get(event) + 1);
        }
        saveData();
    }

    /**
     * Closes the current period and starts a new one; the returned record runs from the old
     * StoreData start to the creation time of the new one.
     */
    public synchronized Statistics resetStatistics() {
        log.info("Обнуляю статистику");
        StoreData newSd = new StoreData();
        
        // Stays 0 if the sequence lookup or next() fails; the error is only logged and the reset
        // still goes ahead.
        int id = 0;
        try {
            Sequence seq = 
                    SequenceManager.getInstance().getSequence("statistics-id");
            id = seq.next();
        } catch (Exception ex) {
            log.error("Ошибка при получении номера инкассации", ex);
        }
        
        Statistics st = new Statistics(id, sd.getFrom(), newSd.getFrom(), 
                deviceClass.getCode());
        Map<Event, Integer> stat = sd.getStat();
        // Program rejects are counted as inserts but are subtracted from total: Insert=10 and
        // ProgramReject=2 give total 8. If Insert was never recorded, total keeps its default 0.
        Integer countProgramReject = stat.get(Event.ProgramReject)!=null? stat.get(Event.ProgramReject) : 0;
        if (stat.get(Event.Insert) != null) {
            st.setTotal(stat.get(Event.Insert) - countProgramReject);
        }
        // A reject type that was never recorded leaves its field at 0.
        if (stat.get(Event.OpticErrorReject) != null) {
            st.setOpticReject(stat.get(Event.OpticErrorReject));
        }
        if (stat.get(Event.TransportErrorReject) != null) {
            st.setTransportReject(stat.get(Event.TransportErrorReject));
        }
        if (stat.get(Event.CommonReject) != null) {
            st.setCommonReject(stat.get(Event.CommonReject));
        }
        // The counters are swapped before saving, so the file holds the empty new period while the
        // returned record carries the old counts.
        sd = newSd;
        saveData();
        return st;
    }

    public Date getFrom() {
        return sd.getFrom();
    }

    /**
     * Loads the last saved StoreData; an empty file (EOFException) is expected and stays silent,
     * and other errors are logged. Any outcome that leaves sd null, including an object of another
     * type, falls back to a new StoreData whose period starts now.
     */
    private void readData() {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();
            if (obj instanceof StoreData) {
                sd = (StoreData) obj;
            } 
        } catch (EOFException ex) {
            // this is okay
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            // Closing the object stream also closes the file stream beneath it; fis is closed
            // directly only when the object stream was never built.
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            } else {
                FileUtil.close(fis);
            }
        }
        if (sd == null) {
            sd = new StoreData();
        }
    }

    /**
     * Overwrites the file with the whole current StoreData; failures are logged and swallowed, so
     * the in-memory counts can run ahead of the file.
     */
    private void saveData(){
        ObjectOutputStream oos = null;
        log.debug("save new data: " + sd);
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(sd);
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
