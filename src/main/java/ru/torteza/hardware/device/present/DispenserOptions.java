/*
 * Settings bean with one integer, the gift cost, which stays zero until set.
 */
package ru.torteza.hardware.device.present;

/**
 * Настройки раздатчика подарков
 */
public class DispenserOptions {
    // стоимость подарка
    private int cost;

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }
}
