/*
 * Immutable description of one remote file: name, checksum, size in bytes and modification time.
 */
package ru.torteza.update.updater;

public class UpdateItem {
    private String filename;
    private long crc;
    private int size;
    /**
     * Compared with the local file's modification time to decide whether a partial download may be
     * resumed.
     */
    private long mtime;
    
    public UpdateItem(String filename, long crc, int size, long mtime) {
        this.filename = filename;
        this.crc = crc;
        this.size = size;
        this.mtime = mtime;
    }
    
    public long getCrc() {
        return crc;
    }

    public String getFilename() {
        return filename;
    }

    public int getSize() {
        return size;
    }
    
    public long getMtime() {
        return mtime;
    }

    @Override
    public String toString() {
        return "UpdateItem{" + "filename=" + filename + ", crc=" + crc + ", size=" + size + ", mtime=" + mtime + '}';
    }
    
}
