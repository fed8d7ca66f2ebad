package ru.torteza.system.util.network;

/**
 * Наблюдатель статуса терминала, присланного сервером (битовая маска RemoteStatus).
 */
public interface RemoteStatusObserver {
    void update(int remoteStatus);
}
