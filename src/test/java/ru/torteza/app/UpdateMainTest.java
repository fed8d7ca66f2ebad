/*
 * Runs an update across two processes. A stub update server serves a folder holding one file, and
 * the stub processing server reports RemoteStatus.UPDATE and gives that server's URL in
 * updateOptions. The kiosk must exit with SafeReboot.RESTART_FOR_UPDATE after downloading into
 * update/. UpdateMain then runs on the same home and must copy the file over resources/. It must
 * also leave update/list.xml and create the exit_software_update_exec marker.
 */
package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.torteza.application.SafeReboot;
import ru.torteza.system.util.network.RemoteStatus;
import stubs.update.UpdateServerStub;

/**
 * A software update end to end: the server announces it, the kiosk's update checker downloads the
 * new files from the update server into &lt;home&gt;/update and restarts with the update code;
 * UpdateMain then copies them over the home.
 */
public class UpdateMainTest {

    private Kiosk kiosk;
    private UpdateServerStub updates;
    private File folder;

    @After
    public void tearDown() throws Exception {
        // updates is still null if the test failed before creating it; FileUtils.deleteQuietly
        // returns quietly on a null folder.
        if (updates != null) {
            updates.stop();
        }
        FileUtils.deleteQuietly(folder);
        kiosk.stop();
    }

    @Test
    public void downloadedUpdateIsApplied() throws Exception {
        folder = Files.createTempDirectory("updates").toFile();
        // The file sits under v5/linux on the update server; the assertions expect it in the home
        // without that prefix, first under update/resources/ and then under resources/.
        File note = new File(folder, "v5/linux/resources/update-note.txt");
        note.getParentFile().mkdirs();
        FileUtils.writeStringToFile(note, "version 2", StandardCharsets.UTF_8);
        updates = new UpdateServerStub(Kiosk.freePort(), folder);
        updates.start();

        kiosk = new Kiosk(Kiosk.references("<updateOptions><updateUrl>http://127.0.0.1:" + updates.getPort()
                + "</updateUrl></updateOptions>\n"));
        kiosk.server.setStatus(RemoteStatus.UPDATE);
        kiosk.start();

        // the first check runs a minute after the start
        assertTrue(kiosk.getProcess().waitFor(300, TimeUnit.SECONDS));
        // The update log is the failure message, so a wrong exit code shows how far the download
        // got.
        assertEquals(kiosk.log("update.log"), SafeReboot.RESTART_FOR_UPDATE, kiosk.getProcess().exitValue());
        File applied = new File(kiosk.home, "resources/update-note.txt");
        assertTrue(new File(kiosk.home, "update/resources/update-note.txt").exists());

        Process update = kiosk.java("update-main", "ru.torteza.app.UpdateMain");
        assertTrue(update.waitFor(60, TimeUnit.SECONDS));
        assertEquals(kiosk.log("update-main.out"), 0, update.exitValue());
        assertEquals("version 2", FileUtils.readFileToString(applied, StandardCharsets.UTF_8));
        assertTrue(new File(kiosk.home, "update/list.xml").exists());
        assertTrue(new File(kiosk.home, "exit_software_update_exec").exists());
    }
}
