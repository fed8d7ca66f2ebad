package ru.torteza.application;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import ru.torteza.gui.utils.ScreenUtil;

/**
 * Раз в секунду возвращает главное окно на весь экран и поверх прочих окон (если top). Окно,
 * свёрнутое по команде (setMinimized(true)), не трогается, пока его не развернут.
 */
public class FrameMaximizer implements Runnable {

    private static final long PERIOD = 1000L;

    private final JFrame frame;
    private volatile boolean top = true;
    private volatile boolean minimized;
    private Logger log = Logger.getLogger("gui");

    public FrameMaximizer(JFrame frame) {
        this.frame = frame;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (frame != null) frame.setAlwaysOnTop(FrameMaximizer.this.top);
            }
        });
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public void run() {
        log.info("FrameMaximizer запущен");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException ex) {
                break;
            }
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    check();
                }
            });
        }
        log.info("FrameMaximizer остановлен");
    }

    private void check() {
        if (frame == null || !frame.isDisplayable()) {
            return;
        }
        boolean iconified = (frame.getExtendedState() & Frame.ICONIFIED) != 0;
        if (minimized) {
            // окно развернули руками - снова следим за ним
            if (!iconified) {
                minimized = false;
            }
            return;
        }
        if (iconified) {
            log.info("Разворачиваю главное окно");
            frame.setExtendedState(Frame.NORMAL);
        }
        Rectangle r = ScreenUtil.getScreenSize();
        if (!r.equals(frame.getBounds())) {
            frame.setBounds(r);
        }
        if (frame.isAlwaysOnTop() != top) {
            frame.setAlwaysOnTop(top);
        }
        if (top) {
            frame.toFront();
        }
    }
}
