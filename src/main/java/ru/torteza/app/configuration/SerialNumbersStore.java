package ru.torteza.app.configuration;

import java.util.Map;

/**
 * Серийные номера, заданные вручную (мониторы, терминал, устройства)
 */
public class SerialNumbersStore {

    public enum Type {
        FIRST_MONITOR, SECOND_MONITOR, TERMINAL, VALIDATOR, MODEM, PRINTER
    }

    private final Map<Type, String> numbers;

    /**
     * numbers - null, если номеров нет
     */
    public SerialNumbersStore(Map<Type, String> numbers) {
        this.numbers = numbers;
    }

    public Map<Type, String> getNumbers() {
        return numbers;
    }

    public String getSerial(Type type) {
        return numbers == null ? null : numbers.get(type);
    }
}
