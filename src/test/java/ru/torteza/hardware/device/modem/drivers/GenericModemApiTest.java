/*
 * Drives GenericModemApi over a socat pseudo-terminal pair while a daemon thread on the other end
 * plays the modem. That thread answers each CR-terminated AT command from the answers table and
 * echoes the command first. Each test fills the table, calls the API, then checks the parsed
 * result and, where it matters, the exact line recorded in received. The table must be filled
 * before the API sends a command, because playModem looks the answer up when the command arrives.
 * Setup needs the socat binary to be runnable.
 */
package ru.torteza.hardware.device.modem.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.io.serial.SerialPort;

/**
 * GenericModemApi over a pseudo-terminal pair made by socat; the test plays the modem on the
 * other end, answering each AT command from a table.
 */
public class GenericModemApiTest {

    private File dir;
    private Process socat;
    private SerialPort modemSide;
    private GenericModemApi api;
    /**
     * Keyed by the exact command text without its CR. A command with no entry is answered with
     * ERROR.
     */
    private final Map<String, String> answers = new TreeMap<>();
    /**
     * Written by the modem thread and read by the tests, so both sides lock on the list itself.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        // Waits up to 50 × 100 ms = 5 s for socat to create both links. The loop itself never
        // fails: if the links are still missing, setup simply goes on.
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        modemSide = new SerialPort(dir + "/b");
        modemSide.open();
        modemSide.setTimeout(3000);
        Thread modem = new Thread(this::playModem, "modem");
        // Daemon, so a thread still blocked in read does not keep the JVM alive after the run.
        modem.setDaemon(true);
        modem.start();
        api = new GenericModemApi(new SerialPort(dir + "/a"));
        api.open();
    }

    @After
    public void unplug() {
        api.close();
        modemSide.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Reads commands up to CR and writes the prepared answer, echo included, as a modem does; an
     * answer ending in the "> " prompt goes out without CR LF.
     */
    private void playModem() {
        try {
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            while (true) {
                byte b = modemSide.read(1)[0];
                if (b != '\r') {
                    cmd.write(b);
                    continue;
                }
                String c = cmd.toString("UTF-8");
                cmd.reset();
                synchronized (received) {
                    received.add(c);
                }
                String answer = answers.get(c);
                // For example, "> " is sent as it is, so the API sees the prompt with no line end,
                // while "OK" goes out as "OK\r\n".
                answer = answer == null ? "ERROR\r\n" : answer.endsWith("> ") ? answer : answer + "\r\n";
                // The echo (command, CR, CR LF) comes before the answer, so the API has to get
                // past its own echoed line before it parses.
                modemSide.write((c + "\r\r\n" + answer).getBytes("UTF-8"));
            }
        } catch (IOException end) {
            // the line went silent or was closed
        }
    }

    @Test
    public void readsBalanceAnswerOfTheNetwork() throws Exception {
        answers.put("at+cgmi", "SIMCOM_Ltd\r\n\r\nOK");
        // OK comes before the +CUSD line, so the API must keep reading past OK to reach the
        // network's text.
        answers.put("at+cusd=1,\"*100#\",15", "OK\r\n\r\n+CUSD: 0,\"Balans: 123.45 r.\",15");

        assertEquals("Balans: 123.45 r.", api.executeUssd("*100#", false));
    }

    @Test
    public void packsRequestForModemsThatNeedItAndDecodesUcs2Answer() throws Exception {
        answers.put("at+cgmi", "huawei\r\n\r\nOK");
        // Only the packed form of the request is in the table, so sending "*100#" as plain text
        // would get ERROR. The reply carries scheme 72 and a hex text that the API must turn into
        // the expected string.
        answers.put("at+cusd=1,\"aa180c3602\",15", "OK\r\n\r\n+CUSD: 0,\"04110430043B0430043D044100200035\",72");

        assertEquals("Баланс 5", api.executeUssd("*100#", false));
        synchronized (received) {
            // Checks the line that was actually sent, not only the parsed result.
            assertTrue(received.toString(), received.contains("at+cusd=1,\"aa180c3602\",15"));
        }
    }

    @Test(timeout = 20000)
    public void sendsSmsTextAfterThePromptThatHasNoLineEnd() throws Exception {
        // Only the prompt is answered, with no CR LF after it; the API must send the text after
        // seeing it.
        answers.put("at+cmgs=\"+79161234567\"", "> ");
        // The message text arrives as its own CR-terminated line, so it is looked up in the table
        // like a command.
        answers.put("test", "+CMGS: 12\r\n\r\nOK");

        assertTrue(api.smsSend("+79161234567", "test"));
        synchronized (received) {
            assertTrue(received.toString(), received.contains("test"));
        }
    }

    @Test
    public void refusedRequestIsAnError() throws Exception {
        answers.put("at+cgmi", "SIMCOM_Ltd\r\n\r\nOK");
        // The +CUSD reply here has no quoted text, and the API must treat it as a failure.
        answers.put("at+cusd=1,\"*100#\",15", "OK\r\n\r\n+CUSD: 4");
        try {
            api.executeUssd("*100#", false);
            fail("a network answer without text must fail");
        } catch (ModemException expected) {
        }
        // an unknown command answers ERROR, which ends the wait at once
        try {
            // There is no table entry for this request, so the played modem answers ERROR.
            api.executeUssd("*999#", true);
            fail();
        } catch (ModemException expected) {
        }
    }
}
