/*
 * Contract for rendering a money collection into receipt text pieces for printing.
 */
package ru.torteza.hardware.device.print.render2.mc;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;

public interface MoneyCollectionRender {

  String[] process(MoneyCollection mc, RenderData data);
}
