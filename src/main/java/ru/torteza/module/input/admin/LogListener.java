/*
 * Forwards log lines to a text area only while active, and hands each append to the Swing event
 * thread.
 */
package ru.torteza.module.input.admin;

import java.awt.EventQueue;

import javax.swing.JTextArea;

import ru.torteza.module.input.admin.log.ViewListener;

/**
 * Окно просмотра лога в сервисном меню: пока активно, строки лога дописываются в текстовую
 * область.
 */
public class LogListener implements ViewListener {

    private final JTextArea textArea;
    /**
     * Volatile, so a change made by setActive on one thread is seen by append on another.
     */
    private volatile boolean active;

    public LogListener(JTextArea textArea) {
        this.textArea = textArea;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void append(final String text) {
        if (active) {
            // Lines that arrive while inactive are dropped, not buffered.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    textArea.append(text);
                }
            });
        }
    }
}
