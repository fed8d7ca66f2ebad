/*
 * Receives progress reports: a title, the total expected and the amount done so far.
 */
package ru.torteza.update.updater;

public interface ProgressListener {
    void onProgress(String title, int total, int progress);
}
