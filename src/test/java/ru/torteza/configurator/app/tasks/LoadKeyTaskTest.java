/*
 * Checks that LoadKeyTask reports a missing key server address and a server refusal as an
 * Exception returned from execute rather than thrown. The test points the app.home system property
 * at a fresh temporary directory and runs the task with no key-server.properties. It then writes
 * that file with the address of a local KeyServerStub and runs the task again.
 */
package ru.torteza.configurator.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import ru.torteza.configurator.resources.B;
import ru.torteza.keyclient.KeyClientMessageExtractor;
import stubs.key.KeyServerStub;

public class LoadKeyTaskTest {

    /**
     * Без url в resources/key-server.properties задача останавливается до генерации ключа; отказ
     * сервера ключей (код не 0) возвращается исключением с текстом кода, а не ключом терминала.
     */
    @Test(timeout = 20000)
    public void missingUrlAndRefusalComeBackAsExceptions() throws Exception {
        // app.home is JVM-wide, so the earlier value is kept here and put back in finally for
        // tests that run later in the same JVM.
        String oldHome = System.getProperty("app.home");
        File home = Files.createTempDirectory("cfg-home").toFile();
        // Only the empty resources directory exists, so the first run finds no
        // key-server.properties.
        new File(home, "resources").mkdirs();
        System.setProperty("app.home", home.getAbsolutePath());
        KeyServerStub stub = new KeyServerStub(0);
        stub.start();
        try {
            Object res = new LoadKeyTask("101", "secret", null).execute();
            assertEquals(B.get("LoadKeyDialog.error.config.url"), ((Exception) res).getMessage());

            FileWriter w = new FileWriter(new File(home, "resources/key-server.properties"));
            // The URL takes the port from getPort after start, not from the value given to the
            // constructor.
            w.write("url=http://127.0.0.1:" + stub.getPort() + "/\n");
            w.close();
            res = new LoadKeyTask("101", "secret", null).execute();
            assertTrue(res instanceof Exception);
            // The stub is expected to refuse with code 1, and the text KeyClientMessageExtractor
            // gives for that code becomes the exception message.
            assertEquals(KeyClientMessageExtractor.getMessage(1), ((Exception) res).getMessage());
        } finally {
            stub.stop();
            if (oldHome == null) {
                System.clearProperty("app.home");
            } else {
                System.setProperty("app.home", oldHome);
            }
        }
    }
}
