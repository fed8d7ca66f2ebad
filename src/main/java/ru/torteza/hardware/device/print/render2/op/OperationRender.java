/*
 * Contract for rendering a single operation or a group operation into receipt text pieces.
 */
package ru.torteza.hardware.device.print.render2.op;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

public interface OperationRender {

  String[] process(Operation operation, RenderData data);

  String[] processGroup(GroupOperation operation, RenderData data);
}
