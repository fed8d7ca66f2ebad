package ru.torteza.module.input.admin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.module.input.admin.log.ViewListener;

/**
 * Копит последние строки лога сети для сервисного меню web-интерфейса. Когда строк становится
 * больше maxSize, старые отбрасываются, и остаются последние minSize.
 */
public class LogListener4Connector implements ViewListener {

    private final int maxSize;
    private final int minSize;
    private final LinkedList<String> lines = new LinkedList<String>();

    public LogListener4Connector(int maxSize, int minSize) {
        this.maxSize = maxSize;
        this.minSize = minSize;
    }

    @Override
    public synchronized void append(String line) {
        lines.add(line);
        if (lines.size() > maxSize) {
            while (lines.size() > minSize) {
                lines.removeFirst();
            }
        }
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<String>(lines);
    }
}
