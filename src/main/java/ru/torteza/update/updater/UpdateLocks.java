package ru.torteza.update.updater;

import org.apache.log4j.Logger;

/**
 * Класс сигнализация состояния блокировок
 */
public class UpdateLocks {

    private static final UpdateLocks instance = new UpdateLocks();

    private boolean softwareLocked = false;
    private boolean bdpnLocked = false;


    private final Logger log = Logger.getLogger("update");

    private UpdateLocks() {

    }

    public static UpdateLocks getInstance() {
        return instance;
    }

    /**
     * Возвращает признак блокировки обновления ПО
     *
     * @return есть ли включенная блокировка
     */
    public synchronized boolean isSoftwareLocked() {
        return softwareLocked;
    }

    /**
     * Возвращает признак блокировки обновления БДПН
     *
     * @return есть ли включенная блокировка
     */
    public synchronized boolean isBdpnLocked() {
        return bdpnLocked;
    }

    /**
     * Устанавливает признак блокировки обновления ПО
     *
     * @param softwareLocked признак блокировки
     */
    public synchronized void setSoftwareLocked(boolean softwareLocked) {
        this.softwareLocked = softwareLocked;
        logChanges();
    }

    /**
     * Устанавливает признак блокировки обновления БДПН
     *
     * @param bdpnLocked признак блокировки
     */
    public synchronized void setBdpnLocked(boolean bdpnLocked) {
        this.bdpnLocked = bdpnLocked;
        logChanges();
    }

    /**
     * Логгирует состояние блокировок
     */
    private void logChanges() {
        log.info("Изменилось состояние блокировок:");
        log.info("   Обновление заблокировано обновлением софта: " + softwareLocked);
        log.info("   Обновление заблокировано обновлением БДПН : " + bdpnLocked);
    }

}
