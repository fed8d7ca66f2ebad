package ru.torteza.srv.queue;

/**
 * Уведомление об ошибке записи хранилища очереди на диск.
 */
public interface DiskErrorListener {
    void onDiskError();
}
