package ru.torteza.update.updater;

/**
 * Turns the progress of one file into the progress of the whole update: the bytes of the files
 * already downloaded plus the bytes of this one, out of the total size.
 */
class ItemProgressListener implements ProgressListener {
    private final ProgressListener listener;
    private final int totalSize;
    private final int downloaded;

    public ItemProgressListener(ProgressListener listener, int totalSize, int downloaded) {
        this.listener = listener;
        this.totalSize = totalSize;
        this.downloaded = downloaded;
    }

    @Override
    public void onProgress(String title, int total, int progress) {
        listener.onProgress(title, totalSize, downloaded + progress);
    }
}
