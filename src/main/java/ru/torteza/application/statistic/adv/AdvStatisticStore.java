/*
 * Keeps advertising statistics in a list that is rewritten to a file after every change, so
 * records survive a restart until AdvStatisticThread takes them for sending. Adding and taking are
 * synchronized on the store, so a record added while a batch is taken lands either in that batch
 * or in the next one.
 */
package ru.torteza.application.statistic.adv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * Накопленная статистика рекламы (показы, нажатия), хранится в файле до отправки на сервер
 */
public class AdvStatisticStore {

    private final Logger log = Logger.getLogger("adv");
    private final ObjectReadWriteStream stream;
    private ArrayList<AdvStatistic> items;

    @SuppressWarnings("unchecked")
    public AdvStatisticStore(String path) throws IOException {
        stream = new ObjectReadWriteStream(path);
        try {
            // A missing or unreadable file, or a stored null, makes the store start empty instead
            // of failing construction.
            items = (ArrayList<AdvStatistic>) stream.readObject();
        } catch (Exception ex) {
            items = null;
        }
        if (items == null) {
            items = new ArrayList<AdvStatistic>();
        }
    }

    public synchronized void add(AdvStatistic statistic) {
        items.add(statistic);
        save();
    }

    /**
     * Забирает всю накопленную статистику, хранилище становится пустым
     */
    public synchronized List<AdvStatistic> takeAll() {
        // The whole list is handed to the caller and replaced, and the file is saved empty at
        // once, so taken records are no longer on disk.
        List<AdvStatistic> res = items;
        items = new ArrayList<AdvStatistic>();
        save();
        return res;
    }

    private void save() {
        try {
            stream.writeObject(items);
        } catch (IOException ex) {
            log.error("Ошибка записи статистики рекламы", ex);
        }
    }
}
