package ru.torteza.fs.client;

/**
 * Вид клиента: PRODUCTION - кассовый сервер по HTTP, TEST - TestFiscalClient без сети.
 */
public enum ConnectorType {
    PRODUCTION,
    TEST
}
