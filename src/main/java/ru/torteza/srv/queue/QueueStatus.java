/*
 * Immutable snapshot built by Queue.getStatus: the age of the oldest financial record in minutes,
 * the number of financial records, the disk error flag and the server lock flag. Values do not
 * change after construction.
 */
package ru.torteza.srv.queue;

/**
 * Состояние очереди: возраст самой старой финансовой записи (минуты), число финансовых записей,
 * ошибка диска, блокировка сервером.
 */
public class QueueStatus {

    /**
     * In whole minutes, truncated; 0 for an empty queue or one without dated records.
     */
    private final long timeout;
    private final int size;
    private final boolean diskError;
    private final boolean remoteLock;

    public QueueStatus(long timeout, int size, boolean diskError, boolean remoteLock) {
        this.timeout = timeout;
        this.size = size;
        this.diskError = diskError;
        this.remoteLock = remoteLock;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getSize() {
        return size;
    }

    public boolean isDiskError() {
        return diskError;
    }

    @Override
    public String toString() {
        return "QueueStatus{timeout=" + timeout + ", size=" + size + ", diskError=" + diskError + ", remoteLock=" + remoteLock + "}";
    }
}
