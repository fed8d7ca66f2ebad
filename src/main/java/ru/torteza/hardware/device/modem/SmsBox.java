/*
 * Holds one storage's counts from the AT+CPMS? reply: messages stored (used) and capacity (total).
 * The modem driver builds one per storage name.
 */
package ru.torteza.hardware.device.modem;

/**
 * Заполненность хранилища сообщений (ответ AT+CPMS?)
 */
public class SmsBox {
    private int used;
    private int total;

    public SmsBox(int used, int total) {
        this.used = used;
        this.total = total;
    }

    public int getUsed() {
        return used;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "SmsBox{" + "used=" + used + ", total=" + total + '}';
    }
}
