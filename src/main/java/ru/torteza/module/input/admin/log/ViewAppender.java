/*
 * Log4j appender that formats each event once and hands the same text to every registered
 * ViewListener, in registration order.
 */
package ru.torteza.module.input.admin.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender log4j, передающий отформатированные строки лога подписанным окнам просмотра.
 */
public class ViewAppender extends AppenderSkeleton {

    /**
     * A copy-on-write list lets listeners be added while append is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<ViewListener> listeners = new CopyOnWriteArrayList<ViewListener>();

    public void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void append(LoggingEvent event) {
        // Without a layout, only the raw message is passed on, with no level, time or line
        // separator.
        String text = layout == null ? String.valueOf(event.getMessage()) : layout.format(event);
        for (ViewListener l : listeners) {
            l.append(text);
        }
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
