package ru.torteza.storage.cash;

/**
 * Кассета устройства приема наличных: номер, емкость (null - неизвестна) и тип.
 */
public class BoxInfo {

    private final int number;
    private final Integer size;
    private final int type;

    public BoxInfo(int number, Integer size, int type) {
        this.number = number;
        this.size = size;
        this.type = type;
    }
}
