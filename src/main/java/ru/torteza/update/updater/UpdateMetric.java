package ru.torteza.update.updater;

/**
 * What a finished update downloaded: bytes, number of files and the time it took in ms.
 */
public class UpdateMetric {
    private final int size;
    private final int count;
    private final long duration;

    public UpdateMetric(int size, int count, long duration) {
        this.size = size;
        this.count = count;
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public long getDuration() {
        return duration;
    }
}
