package ru.torteza.app;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

import stubs.srv.ProcessingServerStub;

/**
 * Test support: the kiosk as Main starts it, in its own JVM (it may exit, e.g. for an update),
 * on a copy of home/ in a temporary folder, against the processing-server stand-in on loopback.
 * The terminal's key pair is made for the run (the stand-in checks no signatures).
 */
public class Kiosk {

    private static final List<String> RUN_FILES = Arrays.asList("data", "log", "sequence", "keys", "update", "banners",
            "_update_exception", "updated.ready", "list.xml");

    public final File home;
    public final ProcessingServerStub server;
    public final int serverPort;
    private final File trustStore;
    private Process process;

    /**
     * references - XML for the stand-in (ReferencesStub), "%PORT%" is replaced later by the caller
     */
    public Kiosk(String references) throws Exception {
        home = Files.createTempDirectory("kiosk").toFile();
        // only the shipped files, not what a run left in home/
        final File src = new File("home").getAbsoluteFile();
        FileUtils.copyDirectory(src, home, new FileFilter() {
            public boolean accept(File f) {
                return !(f.getParentFile().equals(src) && (RUN_FILES.contains(f.getName()) || f.getName().startsWith("exit_")));
            }
        });
        serverPort = freePort();
        server = new ProcessingServerStub();
        server.start(serverPort);
        if (references != null) {
            File refs = new File(home, "references-stub.xml");
            FileUtils.writeStringToFile(refs, references, StandardCharsets.UTF_8);
            server.setReferences(refs);
        }
        trustStore = new File(home, "trust.p12");
        server.writeTrustStore(trustStore);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        File keys = new File(home, "keys");
        keys.mkdirs();
        File priv = new File(keys, "terminal.key");
        File pub = new File(keys, "server.pub");
        FileUtils.writeStringToFile(priv, Base64.encodeBase64String(kpg.generateKeyPair().getPrivate().getEncoded()), StandardCharsets.US_ASCII);
        FileUtils.writeStringToFile(pub, Base64.encodeBase64String(kpg.generateKeyPair().getPublic().getEncoded()), StandardCharsets.US_ASCII);

        File conf = new File(home, "resources/terminal.properties");
        String text = FileUtils.readFileToString(conf, StandardCharsets.UTF_8)
                .replace("connector.port=18443", "connector.port=" + serverPort)
                .replace("connector.private-key=home/keys/terminal.key", "connector.private-key=" + priv.getAbsolutePath())
                .replace("connector.public-key=home/keys/server.pub", "connector.public-key=" + pub.getAbsolutePath());
        FileUtils.writeStringToFile(conf, text, StandardCharsets.UTF_8);
    }

    /**
     * References for the stand-in: point 12, its options and a menu with one service; extra - more
     * elements of &lt;references&gt; (e.g. updateOptions)
     */
    public static String references(String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<references>\n"
                + "<version>1</version>\n"
                + "<dealer id=\"1\" name=\"Агент\" inn=\"7700000000\" address=\"Москва\" support=\"8-800-000-00-00\"/>\n"
                + "<point id=\"12\" name=\"Терминал 12\" address=\"Москва\" collectorPassword=\"5678\"/>\n"
                + "<pointOptions><queueSize>100</queueSize><queueTimeout>60</queueTimeout><queueScanTimeout>5</queueScanTimeout>"
                + "<collectionStrategy2>1</collectionStrategy2><maxPackageSize>50</maxPackageSize></pointOptions>\n"
                + "<menuItems><types><id>1</id><name>Связь</name><hidden>false</hidden><menuItems><idMenuItem>1</idMenuItem>"
                + "<commission id=\"1\" name=\"0%\" type=\"Direct\" percent=\"0.0\"><fixed s=\"0\"/></commission>"
                + "<service id=\"100\" name=\"Мобильная связь\" printName=\"Мобильная связь\"><minSum s=\"1000\"/><maxSum s=\"100000\"/></service>"
                + "</menuItems></types></menuItems>\n"
                + (extra == null ? "" : extra)
                + "</references>\n";
    }

    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * Runs a main class of the program in a new JVM on this home, output to log/&lt;name&gt;.out
     */
    public Process java(String name, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dapp.home=" + home.getAbsolutePath());
        cmd.add("-Dterminal.dir=" + home.getAbsolutePath());
        cmd.add("-Dlog4j.configuration=file:" + new File(home, "resources/log4j.properties").getAbsolutePath());
        cmd.add("-Djavax.net.ssl.trustStore=" + trustStore.getAbsolutePath());
        cmd.add("-Djavax.net.ssl.trustStorePassword=" + ProcessingServerStub.STORE_PASSWORD);
        cmd.add("-Djavax.net.ssl.trustStoreType=PKCS12");
        cmd.add(mainClass);
        for (String a : args) {
            cmd.add(a);
        }
        File out = new File(home, "log/" + name + ".out");
        out.getParentFile().mkdirs();
        return new ProcessBuilder(cmd).directory(new File(".").getAbsoluteFile())
                .redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * Starts the kiosk: Main with no arguments
     */
    public void start() throws IOException {
        process = java("kiosk", "ru.torteza.app.Main");
    }

    public Process getProcess() {
        return process;
    }

    /**
     * Text of a log file under home/log ("" while it does not exist)
     */
    public String log(String name) throws IOException {
        File f = new File(home, "log/" + name);
        return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
    }

    /**
     * Waits until the log holds the text; false on timeout or when the kiosk ended
     */
    public boolean waitLog(String name, String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (log(name).contains(text)) {
                return true;
            }
            if (process != null && !process.isAlive()) {
                return log(name).contains(text);
            }
            Thread.sleep(500);
        }
        return false;
    }

    public void stop() throws Exception {
        if (process != null && process.isAlive()) {
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
        server.stop();
        FileUtils.deleteQuietly(home);
    }

    public static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
