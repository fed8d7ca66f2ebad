/*
 * Reads an update store from a local folder. list.crc is parsed into a ListInfo, and each listed
 * file is copied byte for byte to the requested destination while progress is reported. Files are
 * looked up by the item's file name relative to the folder.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Update store in a local folder (e.g. a USB stick) laid out like the update server: list.crc,
 * list.xml and the files it lists. Given a file, its folder is the store.
 */
public class FileUpdateStore implements UpdateStore {
    private final File dir;
    private final Logger log = Logger.getLogger("update");

    /**
     * A directory is taken as the store itself; any other path, even one that does not exist,
     * stands for the folder that would contain it.
     */
    public FileUpdateStore(File file) {
        this.dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
    }

    public String getUrl() {
        return dir.toURI().toString();
    }

    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        File crc = new File(dir, "list.crc");
        if (!crc.isFile()) {
            throw new RemoteFileNotFoundException(crc.getAbsolutePath());
        }
        String data = FileUtils.readFileToString(crc, "UTF-8").trim();
        // After trimming, list.crc must hold exactly three decimal numbers separated by single
        // spaces. For example, "305419896 2048 1000" gives crc 305419896, size 2048 and mtime
        // 1000. A size beyond the int range still passes the pattern but makes parseInt throw
        // NumberFormatException.
        if (!data.matches("^(\\d+) (\\d+) (\\d+)$")) {
            throw new IOException("Data not correct");
        }
        String[] dt = data.split(" ");
        return new ListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
    }

    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        File src = new File(dir, item.getFilename());
        if (!src.isFile()) {
            throw new RemoteFileNotFoundException(item.getFilename());
        }
        log.info("Copy " + src + " -> " + dest);
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[10000];
                int total = 0;
                int len;
                // Reports the running byte count after each chunk of up to 10000 bytes, measured
                // against the size declared in the item rather than the real file length.
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                    total += len;
                    if (listener != null) {
                        listener.onProgress(item.getFilename(), item.getSize(), total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A folder store holds nothing open between calls, so there is nothing to release.
     */
    public void close() {
    }
}
