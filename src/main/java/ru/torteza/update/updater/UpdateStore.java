/*
 * Source of updates: getListInfo reads the store's summary, download copies one item to a local
 * file with optional progress reporting, and close releases the store.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public interface UpdateStore {
    
    String getUrl();
    
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException;
    
    void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException;
    
    void close() throws IOException;
}
