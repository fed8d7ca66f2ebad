package ru.torteza.gui.screen.popup.dialog.custom;

/**
 * Панель ввода пароля инкассатора; введённый пароль (String) она отдаёт слушателю.
 */
public interface CollectorPasswordPanel extends CustomPanel {

    /**
     * true - предыдущая попытка была неверной, панель сообщает об этом.
     */
    public void setFailAttemp(boolean fail);
}
