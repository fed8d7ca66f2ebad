package ru.torteza.gui.component;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;

import javax.swing.JFrame;

import ru.torteza.gui.utils.ScreenUtil;

/**
 * Главное окно киоска: без рамки, на весь экран (ScreenUtil.getScreenSize()), поверх прочих окон.
 * Оболочка кладётся в его content pane.
 */
public class BaseFrame extends JFrame {

    public BaseFrame() {
        super();
        init();
    }

    /**
     * Окно на заданном мониторе.
     */
    public BaseFrame(GraphicsConfiguration gc) {
        super(gc);
        init();
    }

    private void init() {
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        Rectangle r = ScreenUtil.getScreenSize();
        setBounds(r);
        setAlwaysOnTop(true);
    }
}
