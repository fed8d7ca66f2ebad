/*
 * Callback that receives each counted validator event.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

public interface StatisticListener {
     void notify(Event event);
}
