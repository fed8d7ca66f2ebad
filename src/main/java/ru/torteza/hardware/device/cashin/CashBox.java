/*
 * Keeps the running contents of one acceptor's cash box in a Keeper and persists it by Java
 * serialization to the file named at construction. The constructor loads the file, and each of
 * addCash, both collect variants when they change the box, and close rewrites the whole file. The
 * public accessors of keeper share the object's monitor. An unreadable file is renamed aside and
 * the box starts empty; write failures are logged and exposed through isDiskError rather than
 * thrown.
 */
package ru.torteza.hardware.device.cashin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.system.util.FileUtil;

/**
 * Кассета приемника: учет принятых купюр или монет до инкассации. Содержимое хранится в файле
 * (сериализованный Keeper) и перезаписывается после каждого изменения.
 */
public class CashBox {

    private final File file;
    private final DeviceClass deviceClass;
    private final Logger log;
    /**
     * Never null once the constructor returns; collect() replaces it with a new Keeper.
     */
    private Keeper keeper;
    /**
     * Reflects only the most recent saveData call.
     */
    private boolean diskError;

    public CashBox(String name, DeviceClass deviceClass) {
        this.file = new File(name);
        this.deviceClass = deviceClass;
        this.log = Logger.getLogger("app");
        readData();
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public synchronized Keeper getKeeper() {
        return keeper;
    }

    public synchronized void addCash(CashUnit cu) {
        keeper.addCash(cu);
        // A failed save leaves the unit counted in memory and sets diskError; the exception does
        // not reach the caller.
        saveData();
    }

    /**
     * Инкассирует всю кассету: возвращает ее содержимое и начинает новую.
     */
    public synchronized Keeper collect() {
        // The caller gets the old Keeper object itself, and the box no longer refers to it.
        Keeper result = keeper;
        keeper = new Keeper();
        saveData();
        return result;
    }

    /**
     * Инкассирует только номинал cu (null - всю кассету). Если этого номинала в кассете нет,
     * возвращает null.
     */
    public synchronized Keeper collect(CashUnit cu) {
        if (cu == null) {
            return collect();
        }
        // Example: with 3 units of cu stored, result gets 3 of cu and the box loses them; with
        // none, null comes back and the file is not rewritten.
        Integer count = keeper.getCashUnits().get(cu);
        if (count == null || count <= 0) {
            return null;
        }
        Keeper result = new Keeper();
        result.addCash(cu, count);
        keeper.removeCash(cu, count);
        // After removeCash, the denomination's key is also dropped from the map getCashUnits()
        // returns.
        keeper.getCashUnits().remove(cu);
        saveData();
        return result;
    }

    /**
     * true, если последняя запись файла не удалась.
     */
    public synchronized boolean isDiskError() {
        return diskError;
    }

    public synchronized void close() {
        saveData();
    }

    private void readData() {
        // A missing or zero-length file simply starts an empty box.
        if (file.exists() && file.length() > 0) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            boolean unreadable = false;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                Object obj = ois.readObject();
                // A readable object of another type is neither used nor renamed; the box starts
                // empty and the next save overwrites the file.
                if (obj instanceof Keeper) {
                    keeper = (Keeper) obj;
                }
            } catch (Exception ex) {
                unreadable = true;
                log.error("Ошибка чтения " + file, ex);
            } finally {
                // Closing ois also closes fis; fis is closed directly only when the
                // ObjectInputStream could not be built.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                } else {
                    FileUtil.close(fis);
                }
            }
            if (unreadable) {
                // Moves the bad file to <name>.<millis>.bad before any save can overwrite it.
                File copy = new File(file.getPath() + "." + System.currentTimeMillis() + ".bad");
                if (!file.renameTo(copy)) {
                    log.error("Не удалось сохранить копию " + file + " в " + copy);
                }
            }
        }
        if (keeper == null) {
            keeper = new Keeper();
        }
    }

    private void saveData() {
        ObjectOutputStream oos = null;
        try {
            // getAbsoluteFile gives a bare relative name a parent directory that mkdirs can
            // create.
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(keeper);
            oos.flush();
            // Cleared on success, so a later good write hides an earlier failure.
            diskError = false;
        } catch (Exception ex) {
            diskError = true;
            log.error("Ошибка записи " + file, ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return "CashBox[" + deviceClass + ", " + file + "]";
    }
}
