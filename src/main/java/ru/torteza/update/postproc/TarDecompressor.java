/*
 * Unpacks a tar archive into the directory that contains it, creating directories and writing each
 * file entry, and deletes the archive only when every entry was extracted. resolveEntry checks
 * each entry name before anything is written for it. Any failure is rethrown as one IOException
 * naming the archive, leaving already written files in place and the archive kept.
 */
package ru.torteza.update.postproc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.log4j.Logger;

public class TarDecompressor implements FileProcessor {
    private static Logger log = Logger.getLogger("start");
    /**
     * Copy buffer reused for every entry and every call on this instance.
     */
    private byte[] buffer = new byte[5000];
    
    @Override
    public void process(File f) throws IOException {
        log.info("    " + f);
        // May be null for a bare file name; resolveEntry then checks against the current
        // directory.
        String srcPath = f.getParent();
        FileInputStream fin = null;
        BufferedInputStream in = null;
        TarArchiveInputStream tarIn = null;
        boolean success = false;
        try {
            fin = new FileInputStream(f);
            in = new BufferedInputStream(fin);
            tarIn = new TarArchiveInputStream(in);
            TarArchiveEntry tae = null;
            while ((tae = tarIn.getNextTarEntry()) != null) {
                log.info("        ->" + tae.getName() + ", size=" + tae.getSize());
                if (tae.isDirectory()) {
                    File dir = resolveEntry(srcPath, tae.getName());
                    dir.mkdirs();
                } else {
                    File nf = resolveEntry(srcPath, tae.getName());
                    // Parent directories are created first because a tar may list a file before,
                    // or without, its directory entry.
                    if (nf.getParentFile() != null) {
                        nf.getParentFile().mkdirs();
                    }
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(nf);
                        int n = 0;
                        while (-1 != (n = tarIn.read(buffer))) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        if (out != null) {
                            try { out.close(); } catch (IOException ex) {}
                        }
                    }
                }
            }
            log.info("        Uncompress successfully finished");
            success = true;
        } catch (Exception ex) {
            // Every failure, including the out-of-directory check, becomes an IOException with the
            // original as cause.
            throw new IOException("An error occurred while uncompressing file: " + f, ex);
        } finally {
            if (fin != null) { 
                try { fin.close(); } catch (Exception ex) {}
            }
            if (in != null) {
                try { in.close(); } catch (Exception ex) {}
            }
            if (tarIn != null) { 
                try { tarIn.close(); } catch (Exception ex) {}
            }
        }
        if (success) {
            if (f.delete()) {
                log.info("        Tar archive successfully removed");
            } else {
                log.info("        An error occurred while removing the tar archive");
            }
        }
    }
    
    private static File resolveEntry(String base, String name) throws IOException {
        // Compares canonical paths so "..", "." and symbolic links are resolved. With base
        // /opt/app, "lib/a.jar" gives /opt/app/lib/a.jar and passes, while "../etc/x" gives
        // /opt/etc/x and throws.
        File target = new File(base, name);
        String basePath = new File(base == null ? "." : base).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Checking against base plus a separator stops a sibling such as /opt/app2 from passing as
        // inside /opt/app.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return target;
    }
    
}
