/*
 * Runs UpdateHandler on its own daemon thread against UpdateServerStub serving a store folder, and
 * waits on a latch for the StateListener outcome. It then applies the staged update by running
 * UpdateMain in a child JVM and unpacks the archives with Decompressor. TemporaryFolder gives each
 * test fresh store and home folders. A separate test checks tar unpacking alone, and another
 * checks that a file whose listed CRC does not match ends in CorruptedFileException.
 */
package ru.torteza.update.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.update.postproc.Decompressor;
import stubs.update.UpdateServerStub;

public class UpdateHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void updateIsDownloadedAppliedAndUnpacked() throws Exception {
        File store = tmp.newFolder("store");
        // a.txt differs between store and home, same.txt matches, and pack.tar exists only in the
        // store, so a.txt and pack.tar are the two files expected to be fetched.
        Files.write(new File(store, "a.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "same.txt").toPath(), "same".getBytes(StandardCharsets.UTF_8));
        tar(new File(store, "pack.tar"), "data/", "data/b.txt", "packed");
        File home = tmp.newFolder("home");
        Files.write(new File(home, "a.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, "same.txt").toPath(), "same".getBytes(StandardCharsets.UTF_8));

        Object result = runUpdate(store, home);
        // String.valueOf(result) is the failure message, so a skip, a cancel or an exception shows
        // up in the report.
        assertTrue(String.valueOf(result), result instanceof UpdateMetric);
        UpdateMetric metric = (UpdateMetric) result;
        // only the changed file and the archive are fetched
        assertEquals(2, metric.getCount());
        // The unchanged file is not staged into home/update.
        assertFalse(new File(home, "update/same.txt").exists());

        // apply as the program does on restart: UpdateMain moves the staged files, then the
        // start-up unpacks the archives
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dapp.home=" + home.getAbsolutePath(),
                "ru.torteza.app.UpdateMain").inheritIO().start();
        // The child JVM reuses this classpath with app.home set to the test home; inheritIO sends
        // its output to the test log, and exit code 0 plus the new a.txt content show the staged
        // files were moved.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals("new", new String(Files.readAllBytes(new File(home, "a.txt").toPath()), StandardCharsets.UTF_8));
        // Extracts pack.tar into home and removes the archive, as the two checks after it show.
        Decompressor.process(home);
        assertEquals("packed", new String(Files.readAllBytes(new File(home, "data/b.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(home, "pack.tar").exists());
    }

    /** An empty file stays a file, and a file whose folder has no entry of its own gets it made. */
    @Test
    public void archiveWithAnEmptyFileAndNoFolderEntriesIsUnpacked() throws Exception {
        File home = tmp.newFolder("home");
        // 'empty.txt' has no trailing slash, so it is a zero-length file entry rather than a
        // folder, and data/ has no entry of its own, so the folder must be created for c.txt.
        tar(new File(home, "pack.tar"), "empty.txt", "data/c.txt", "deep");
        Decompressor.process(home);
        assertTrue(new File(home, "empty.txt").isFile());
        assertEquals("deep", new String(Files.readAllBytes(new File(home, "data/c.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(home, "pack.tar").exists());
    }

    @Test(timeout = 60000)
    public void fileNotMatchingListIsRejected() throws Exception {
        File store = tmp.newFolder("store");
        Files.write(new File(store, "a.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        // The list gives a.txt a crc of 1, which the test expects to differ from the CRC of the
        // served 'new'. list.crc carries the real CRC32 and byte length of the list, so the list
        // itself passes and only the file check fails.
        byte[] list = "<list><file name=\"a.txt\" crc=\"1\" size=\"3\" mtime=\"1000\"/></list>".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(store, "list.xml").toPath(), list);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(list);
        Files.write(new File(store, "list.crc").toPath(), (crc.getValue() + " " + list.length + " 1000").getBytes(StandardCharsets.US_ASCII));

        Object result = runUpdate(store, tmp.newFolder("home"));
        assertTrue(String.valueOf(result), result instanceof ru.torteza.update.updater.exceptions.CorruptedFileException);
    }

    /** Writes a tar holding an entry without content (a folder or an empty file), then a file. */
    private static void tar(File file, String contentless, String name, String text) throws Exception {
        // The first entry gets no size, so it is written empty and closed at once. The second
        // entry's size is set to the UTF-8 byte length before putArchiveEntry, because writing
        // more bytes than the declared size fails. try-with-resources finishes and closes the
        // archive.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(file))) {
            tar.putArchiveEntry(new TarArchiveEntry(contentless));
            tar.closeArchiveEntry();
            TarArchiveEntry e = new TarArchiveEntry(name);
            e.setSize(data.length);
            tar.putArchiveEntry(e);
            tar.write(data);
            tar.closeArchiveEntry();
        }
    }

    /** Runs one request through the handler against the stand-in; gives the metric or the error. */
    private static Object runUpdate(File store, File home) throws Exception {
        // Port 0 lets the server choose its port, which is read back for the store URL.
        UpdateServerStub server = new UpdateServerStub(0, store);
        server.start();
        UpdateHandler handler = new UpdateHandler(null);
        // A daemon thread that is interrupted in finally keeps a hung handler from holding the JVM
        // open.
        Thread thread = new Thread(handler, "Updater");
        thread.setDaemon(true);
        thread.start();
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Each final callback stores its outcome and counts down once; onStart, onConfirm and
        // onProgress are ignored. result[0] is written on the handler's thread and read after
        // await, which the latch makes visible.
        StateListener listener = new StateListener() {
            public void onStart() {}
            public void onSkip() { result[0] = "skip"; done.countDown(); }
            public void onCancel() { result[0] = "cancel"; done.countDown(); }
            public void onConfirm(UpdateSize updateSize) {}
            public void onSuccess(UpdateMetric m) { result[0] = m; done.countDown(); }
            public void onLocalError(Exception ex, UpdateMetric m) { result[0] = ex; done.countDown(); }
            public void onGlobalError(Exception ex) { result[0] = ex; done.countDown(); }
            public void onProgress(String fileName, int total, int progress) {}
        };
        try {
            // The request must be accepted. Updates are staged into home/update, and the test
            // waits up to 30 seconds for a final callback.
            assertTrue(handler.addUpdateRequest(new UpdateRequest(
                    new HttpUpdateStore("http://127.0.0.1:" + server.getPort() + "/", 1),
                    new AutoUpdateControl(1), home, new File(home, "update"), listener)));
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } finally {
            thread.interrupt();
            server.stop();
        }
        return result[0];
    }
}
