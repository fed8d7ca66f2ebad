/*
 * Callback through which EU9Api reports each accepted coin's nominal byte.
 */
package ru.torteza.hardware.device.cashin.coin.eu;

public interface EventListener {

    void onCoin(int nominal);
}
