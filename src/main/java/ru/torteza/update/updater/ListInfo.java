/*
 * Holds the three numbers of list.crc and compares them as a value.
 */
package ru.torteza.update.updater;

/**
 * Contents of list.crc: checksum, size and modification time of list.xml in the store.
 */
public class ListInfo {
    private final long crc;
    private final int size;
    private final long mtime;

    public ListInfo(long crc, int size, long mtime) {
        this.crc = crc;
        this.size = size;
        this.mtime = mtime;
    }

    public long getCrc() {
        return crc;
    }

    public int getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    /**
     * Two infos are equal only when all three numbers match; Updater relies on this to tell
     * whether the store's list.xml changed during a download.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListInfo)) {
            return false;
        }
        ListInfo other = (ListInfo) obj;
        return crc == other.crc && size == other.size && mtime == other.mtime;
    }

    /**
     * Built from the same three fields as equals, so equal infos hash alike.
     */
    @Override
    public int hashCode() {
        return (int) (crc ^ mtime) * 31 + size;
    }
}
