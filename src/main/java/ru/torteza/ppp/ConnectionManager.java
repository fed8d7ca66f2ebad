/*
 * Drives ppp connections by running commands and inspecting the system. Configured peers come from
 * the names in the peers directory, running ones from the command lines of pppd processes under
 * /proc, and pon/poff are started through ProcessExecutor. Every failed operation, including a
 * state query with no name, is stored in lastError, and a later success leaves it untouched.
 */
package ru.torteza.ppp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torteza.system.util.ProcessExecutor;

/**
 * ppp-соединения pppd: описания соединений лежат в /etc/ppp/peers, соединение запускает
 * "pon &lt;имя&gt;", все соединения останавливает "poff -a".
 */
public class ConnectionManager {
    private static final File PEERS = new File("/etc/ppp/peers");

    private ProcessExecutor executor = new ProcessExecutor();
    /**
     * Starts as a success placeholder, so getLastError never returns null.
     */
    private OperationResult lastError = new OperationResult(OperationResult.OK, "");

    /**
     * Все соединения, описанные на терминале
     */
    public String[] getConnectionsList() {
        // list() yields null when the directory is missing or unreadable; that case becomes an
        // empty array.
        String[] names = PEERS.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * Соединения, для которых запущен pppd ("pppd call &lt;имя&gt;")
     */
    public String[] getActiveConnectionsList() {
        List<String> res = new ArrayList<>();
        File[] procs = new File("/proc").listFiles();
        if (procs != null) {
            for (File proc : procs) {
                if (!proc.getName().matches("\\d+")) {
                    continue;
                }
                String[] args;
                try {
                    // cmdline separates arguments with NUL, and split drops trailing empty
                    // strings. So pppd path, NUL, call, NUL, gprs, NUL splits into three arguments
                    // and records gprs.
                    args = new String(Files.readAllBytes(new File(proc, "cmdline").toPath()),
                            StandardCharsets.UTF_8).split("\0");
                } catch (IOException ex) {
                    // процесс уже завершился
                    continue;
                }
                if (args.length > 0 && args[0].endsWith("pppd")) {
                    // The bound i + 1 < length keeps a trailing call with no name from reading
                    // past the array. Two pppd processes for one peer give the name twice.
                    for (int i = 1; i + 1 < args.length; i++) {
                        if ("call".equals(args[i])) {
                            res.add(args[i + 1]);
                        }
                    }
                }
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * @return одно из значений ConnectionState
     */
    public int getConnectionState(String name) {
        if (name == null) {
            lastError = new OperationResult(ConnectionState.ERROR, "Не задано соединение");
            return ConnectionState.ERROR;
        }
        return Arrays.asList(getActiveConnectionsList()).contains(name)
                ? ConnectionState.OK_CONNECTED : ConnectionState.OK_DISCONNECTED;
    }

    public OperationResult connect(String name) {
        return execute("pon", name);
    }

    public OperationResult disconnectAll() {
        return execute("poff", "-a");
    }

    /**
     * Последняя неудачная операция
     */
    public OperationResult getLastError() {
        return lastError;
    }

    private OperationResult execute(String... cmd) {
        OperationResult res;
        try {
            // The code from ProcessExecutor becomes the result, and the joined command, such as
            // "pon gprs", becomes the description.
            res = new OperationResult(executor.execute(cmd), String.join(" ", cmd));
        } catch (IOException ex) {
            res = new OperationResult(ConnectionState.ERROR, String.join(" ", cmd) + ": " + ex.getMessage());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            res = new OperationResult(ConnectionState.ERROR, String.join(" ", cmd) + ": прервано");
        }
        if (res.isError()) {
            lastError = res;
        }
        return res;
    }
}
