package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Unpacks the tar archives that an update left in the application folder (and its subfolders),
 * each one into the folder that holds it.
 */
public class Decompressor {
    private static Logger log = Logger.getLogger("start");

    public static void process(File dir) {
        log.info("Decompress update archives in " + dir);
        if (!dir.isDirectory()) {
            return;
        }
        FileProcessor processor = new TarDecompressor();
        for (File f : FileUtils.listFiles(dir, new String[] {"tar"}, true)) {
            try {
                processor.process(f);
            } catch (IOException ex) {
                log.error(ex, ex);
            }
        }
    }
}
