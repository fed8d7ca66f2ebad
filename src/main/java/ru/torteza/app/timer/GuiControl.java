package ru.torteza.app.timer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import ru.torteza.cash.acceptor.DriverControl;

/**
 * Управление купюроприемником с клавиатуры (для драйверов, которые его дают, - ручная заглушка):
 * Ctrl+1..4 - купюра, Ctrl+Shift+1..4 - защищенная купюра, Ctrl+Alt+1..4 - фальшивая купюра,
 * Ctrl+S - снятие кассеты, Ctrl+J - замятие, Ctrl+R - восстановление.
 */
public class GuiControl extends KeyAdapter {

    private final DriverControl control;

    public GuiControl(DriverControl control) {
        this.control = control;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (!e.isControlDown()) {
            return;
        }
        int code = e.getKeyCode();
        if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_4) {
            int id = code - KeyEvent.VK_0;
            if (e.isAltDown()) {
                control.onFroudNote(id);
            } else if (e.isShiftDown()) {
                control.onProtectedNote(id);
            } else {
                control.onNote(id);
            }
        } else if (code == KeyEvent.VK_S) {
            control.onStackOut();
        } else if (code == KeyEvent.VK_J) {
            control.onJamm();
        } else if (code == KeyEvent.VK_R) {
            control.onRecover();
        }
    }
}
