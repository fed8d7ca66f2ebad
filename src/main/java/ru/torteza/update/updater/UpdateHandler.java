/*
 * Runs update requests one at a time on a worker thread. addUpdateRequest fills a single slot and
 * wakes the thread. run takes the request, asks the store for the update size, asks the request's
 * control to confirm, then has Updater fetch the files. Each stage is reported to the optional
 * system listener and to the request's own listener, which must not be null. The slot is cleared
 * after each request whatever the outcome, and only then can another be accepted.
 */
package ru.torteza.update.updater;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.UpdateException;

public class UpdateHandler implements Runnable {
    private UpdateRequest request;
    private Logger log;
    /**
     * Optional listener shared by all requests; client is replaced by each request's listener.
     */
    private StateListener system;
    private StateListener client;
    
    public UpdateHandler(StateListener system) {
        this.system = system;
        log = Logger.getLogger("update");
        log.setAdditivity(false);
    }
    
    /**
     * Returns false for null, or while a request is still pending or running, so callers must try
     * again later rather than queue.
     */
    public boolean addUpdateRequest(UpdateRequest updateRequest) {
        synchronized (this) {
            if (updateRequest != null && request == null) {
                request = updateRequest;
                notifyAll();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void run() {
        log.info("Start thread");
        // The loop ends once the thread is interrupted; an interrupt during wait arrives as
        // InterruptedException, and the handler restores the flag so this check sees it.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                synchronized (this) {
                    // A request added before this thread started waiting must not be missed
                    while (request == null) {
                        wait();
                    }
                }
                client = request.getStateListener();
                log.info("Get update request, url: " + request.getUpdateStore().getUrl());
                Updater updater = new Updater(request.getUpdateStore(),request.getAppDir(), request.getUpdateDir());
                try {
                    boolean success = false;
                    // At most two attempts: ChangeStoreException restarts from the size check, and
                    // a second one ends in a global UpdateException. Listeners get onStart again
                    // on each attempt.
                    for (int j=0; j<2; j++) {
                        try {
                            notifyStart();
                            UpdateSize updateSize = updater.getUpdateSize();
                            // A null size means nothing needs updating.
                            if (updateSize == null) {
                                log.info("Nothing todo");
                                notifySkip();
                            } else {
                                if (request.getUpdateControl().confirmUpdate(updateSize.getSize())) {
                                    log.info("Update confirmed");
                                    notifyConfirm(updateSize);
                                    long start = System.currentTimeMillis();
                                    updater.process(updateSize.getFiles(), new LocalProgressListener(client), request.getUpdateControl());
                                    long duration = System.currentTimeMillis() - start;
                                    // The guard avoids dividing by zero. For example, 2048000
                                    // bytes in 4000 ms logs 4.00 s and 2048000 / 1024 * 1000 /
                                    // 4000 = 500.00 kBps.
                                    if (duration > 0) {
                                        log.info("Download time: " + String.format("%.2f", duration * 1.0 / 1000.0) + " s");
                                        log.info("Average speed: " + String.format("%.2f", updateSize.getSize()* 1.0 / 1024.0 * 1000.0 / duration) + " kBps");
                                    }
                                    notifySuccess(new UpdateMetric(updateSize.getSize(), updateSize.getCount(), duration));
                                } else {
                                    log.info("Update not confirmed");
                                    notifyCancel();
                                }
                            }
                            success = true;
                            break;
                        } catch (ChangeStoreException ex) {
                            log.info("Needs to restart process", ex);
                        }
                    }
                    if (!success) {
                        throw new UpdateException(true, "Volative store");
                    }
                    log.info("Update successfully finished");
                } catch (UpdateException ex) {
                    log.error("An error occurred when updating: ", ex);
                    // Global errors go to onGlobalError, others to onLocalError with no metric.
                    if (ex.isGlobalError()) {
                        notifyGlobalError(ex);
                    } else {
                        notifyLocalError(ex, null);
                    }
                } catch (IOException ex) {
                    log.error("An error occurred when updating: ", ex);
                    notifyLocalError(ex, null);
                }
                synchronized (this) {
                    // Cleared under the lock, so addUpdateRequest sees the slot free only after
                    // all notifications for this request are done.
                    request = null;
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }
    
    private void notifyStart() {
        if (system != null) system.onStart();
        client.onStart();
    }
    
    private void notifySkip() {
        if (system != null) system.onSkip();
        client.onSkip();
    }
    
    private void notifyCancel() {
        if (system != null) system.onCancel();
        client.onCancel();
    }
    
    private void notifySuccess(UpdateMetric um) {
        if (system != null) system.onSuccess(um);
        client.onSuccess(um);
    }
    
    private void notifyConfirm(UpdateSize size) {
        if (system != null) system.onConfirm(size);
        client.onConfirm(size);
    }
    
    private void notifyGlobalError(Exception ex) {
        if (system != null) system.onGlobalError(ex);
        client.onGlobalError(ex);
    }
    
    private void notifyLocalError(Exception ex, UpdateMetric metric) {
        if (system != null) system.onLocalError(ex, metric);
        client.onLocalError(ex, metric);
    }
    
    // Локальный обработчик
    private class LocalProgressListener implements ProgressListener {
        /**
         * Forwards download progress only to the request's listener, not to the system listener.
         */
        private StateListener stateListener;
        
        public LocalProgressListener(StateListener stateListener) {
            this.stateListener = stateListener;
        }
        
        @Override
        public void onProgress(String title, int total, int progress) {
            stateListener.onProgress(title, total, progress);
        }
    }

}
