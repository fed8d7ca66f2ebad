package ru.torteza.hardware.device.present;

/**
 * Состояние раздатчика подарков: 0 - готов, 1 - нет связи, 2 - замятие, 3 - пустая база,
 * 4 - пустая кассета, 10 - прочие состояния
 */
public class Status {
    private int code;

    public Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Status{" + "code=" + code + '}';
    }
}
