package ru.torteza.system.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Запуск программ операционной системы; их вывод пишется в журнал "app".
 */
public class ProcessExecutor {
    private static final Logger log = Logger.getLogger("app");

    /**
     * Выполняет программу и ждёт её завершения
     *
     * @return код завершения программы
     */
    public int execute(String... command) throws IOException, InterruptedException {
        log.info("Выполняю: " + String.join(" ", command));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                log.info(line);
            }
        }
        int code = p.waitFor();
        log.info("Код завершения " + command[0] + ": " + code);
        return code;
    }

    /**
     * Запускает программу, не дожидаясь её завершения; вывод программы не читается
     */
    public void start(String... command) throws IOException {
        log.info("Запускаю: " + String.join(" ", command));
        new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
