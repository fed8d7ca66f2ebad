/*
 * Keeps one Date in memory and writes every change to a file through ObjectReadWriteStream. The
 * file is read only in the constructor.
 */
package ru.torteza.date;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ObjectReadWriteStream;

/**
 * Дата, сохраняемая в файле (например, время последнего запроса баланса)
 */
public class DateStore {

    private final Logger log = Logger.getLogger(DateStore.class);

    private final ObjectReadWriteStream stream;
    private Date date;

    public DateStore(String path) throws IOException {
        stream = new ObjectReadWriteStream(path);
        try {
            // Any read failure, such as an empty or unreadable file, starts the store with a null
            // date instead of failing construction.
            date = (Date) stream.readObject();
        } catch (Exception ex) {
            date = null;
        }
    }

    public synchronized Date getDate() {
        return date;
    }

    public synchronized void setDate(Date date) {
        this.date = date;
        try {
            // The field is updated even if the write fails, so memory and file can differ until
            // the next successful write.
            stream.writeObject(date);
        } catch (IOException ex) {
            log.error("Ошибка записи даты", ex);
        }
    }
}
