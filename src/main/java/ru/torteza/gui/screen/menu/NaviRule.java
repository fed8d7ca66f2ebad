/*
 * Two rules are equal exactly when their directions match, and hashCode (1 or 0) agrees with
 * equals, so rules work as map keys and set members.
 */
package ru.torteza.gui.screen.menu;

/**
 * Правило кнопки навигации по страницам слоя меню: вперёд или назад.
 */
public class NaviRule {

    private final boolean next;

    public NaviRule(boolean next) {
        this.next = next;
    }

    public boolean isNext() {
        return next;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NaviRule && ((NaviRule) obj).next == next;
    }

    @Override
    public int hashCode() {
        return next ? 1 : 0;
    }

    @Override
    public String toString() {
        // Text form: ">>" for forward, "<<" for back.
        return next ? ">>" : "<<";
    }
}
