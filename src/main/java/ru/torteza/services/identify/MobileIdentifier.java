package ru.torteza.services.identify;

import java.io.IOException;

/**
 * Определитель оператора по номеру (без префикса). Отрицательный ответ - оператор не найден.
 */
public interface MobileIdentifier {
    void load() throws IOException;

    short getOperator(String number);
}
