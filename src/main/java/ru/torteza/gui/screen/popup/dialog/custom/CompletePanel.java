package ru.torteza.gui.screen.popup.dialog.custom;

/**
 * Панель скина, показывающая данные платежа (завершение, комиссия, связанные услуги).
 */
public interface CompletePanel extends CustomPanel {

    public void init(CompleteInit init);
}
