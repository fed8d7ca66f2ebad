/*
 * Computes a file's CRC32 by reading it in 8 KB chunks, logging to "app" and returning -1 on any
 * read error.
 */
package ru.torteza.system.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

public class HashUtils {

    private HashUtils() {
    }

    /**
     * Контрольная сумма CRC32 содержимого файла
     * @return значение 0..2^32-1 или -1, если файл не прочитан
     */
    public static long calculateCRC32Checksum(File file) {
        CRC32 crc = new CRC32();
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                crc.update(buf, 0, n);
            }
            return crc.getValue();
        } catch (IOException ex) {
            Logger.getLogger("app").error("Ошибка при расчете CRC32 файла " + file, ex);
            // CRC32 values are never negative, so -1 cannot be mistaken for a checksum.
            return -1;
        } finally {
            // in stays null if the file could not be opened; close skips nulls.
            FileUtil.close(in);
        }
    }
}
