/*
 * Callbacks reporting how an update request went: start, skip, cancel, confirmation of its size,
 * success or errors, and download progress.
 */
package ru.torteza.update.updater;

/**
 * Events of one update request.
 */
public interface StateListener {
    void onStart();

    void onSkip();

    void onCancel();

    void onConfirm(UpdateSize updateSize);

    void onSuccess(UpdateMetric updateMetric);

    void onLocalError(Exception ex, UpdateMetric updateMetric);

    void onGlobalError(Exception ex);

    void onProgress(String fileName, int total, int progress);
}
