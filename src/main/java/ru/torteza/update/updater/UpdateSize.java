/*
 * Holds the totals of the files an update still has to download, as Updater.getUpdateSize builds
 * them.
 */
package ru.torteza.update.updater;

import java.util.List;

/**
 * What an update will download: total bytes, number of files and their names.
 */
public class UpdateSize {
    private final int size;
    private final int count;
    /**
     * Keeps the list passed in, not a copy, so later changes to that list show here.
     */
    private final List<String> files;

    public UpdateSize(int size, int count, List<String> files) {
        this.size = size;
        this.count = count;
        this.files = files;
    }

    public int getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public List<String> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return "UpdateSize{size=" + size + ", count=" + count + ", files=" + files + '}';
    }
}
