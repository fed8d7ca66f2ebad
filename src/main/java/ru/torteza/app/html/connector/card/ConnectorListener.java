package ru.torteza.app.html.connector.card;

/**
 * Действия коннектора web-интерфейса, которые вызывает модуль оплаты картой по итогам операции.
 */
public interface ConnectorListener {

    int onCancel(int code);

    void menuItemRevert();

    int processCardPayment(boolean cancel);
}
