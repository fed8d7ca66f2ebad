package ru.torteza.sequence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Постоянный счетчик: последнее выданное значение хранится в файле десятичным числом.
 */
public class Sequence {

    private final File file;

    Sequence(File file) {
        this.file = file;
    }

    /**
     * Последнее выданное значение, 0 если значений еще не было.
     */
    public synchronized int current() throws IOException {
        if (!file.exists()) {
            return 0;
        }
        String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public synchronized int next() throws IOException {
        int value = current() + 1;
        Files.write(file.toPath(), Integer.toString(value).getBytes(StandardCharsets.US_ASCII));
        return value;
    }
}
