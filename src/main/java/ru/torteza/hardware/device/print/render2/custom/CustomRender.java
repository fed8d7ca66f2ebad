/*
 * Contract for rendering custom print data and render data into an array of receipt text pieces.
 */
package ru.torteza.hardware.device.print.render2.custom;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.RenderData;

public interface CustomRender {

  String[] process(CustomData customData, RenderData data);
}
