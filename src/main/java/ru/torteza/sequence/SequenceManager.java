/*
 * Process-wide registry of named persistent counters, each backed by a file of the same name in
 * one directory. createManager must run first to choose and create that directory. After that,
 * getSequence hands out one cached Sequence per name. Calling createManager again clears the
 * cache, so later lookups use the new directory; all instance methods are synchronized on the
 * single instance.
 */
package ru.torteza.sequence;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Хранит именованные последовательности номеров в каталоге, заданном createManager: по файлу на
 * последовательность.
 */
public class SequenceManager {

    private static final SequenceManager instance = new SequenceManager();

    private File dir;
    private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();

    private SequenceManager() {
    }

    public static SequenceManager getInstance() {
        return instance;
    }

    public synchronized void createManager(String path) {
        File d = new File(path);
        // The result of mkdirs is not checked; a directory that cannot be made shows up later as
        // an IOException when a Sequence reads or writes its file.
        d.mkdirs();
        dir = d;
        sequences.clear();
    }

    public synchronized Sequence getSequence(String name) throws IOException {
        if (dir == null) {
            throw new IOException("Менеджер последовательностей не создан");
        }
        // The cache returns the same Sequence object for a name, so its synchronized next()
        // serializes increments of that file within this process.
        Sequence seq = sequences.get(name);
        if (seq == null) {
            seq = new Sequence(new File(dir, name));
            sequences.put(name, seq);
        }
        return seq;
    }

    /**
     * Следующее значение последовательности; при ошибке пишет её в лог и возвращает 0.
     */
    public static int getValueQuietly(String name) {
        // Any failure, such as createManager never being called or a file that does not parse as
        // an int, ends here. A counter's first next() value is 1, so a 0 result marks an error.
        try {
            return getInstance().getSequence(name).next();
        } catch (Exception ex) {
            Logger.getLogger("app").error("Ошибка при получении значения последовательности " + name, ex);
            return 0;
        }
    }
}
