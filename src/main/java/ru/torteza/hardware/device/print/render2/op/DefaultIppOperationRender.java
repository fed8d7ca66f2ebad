/*
 * Operation render for the IPP document set. It forwards single and group operations to a
 * DefaultOperationRender that reads templates under /i18n/docs/ipp/ with the given locale.
 */
package ru.torteza.hardware.device.print.render2.op;

import java.util.Locale;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

public class DefaultIppOperationRender implements OperationRender {

  private OperationRender render;

  /**
   * A null locale is passed on, and the wrapped render then uses the default locale on each call.
   */
  public DefaultIppOperationRender(Locale locale) {
    render = new DefaultOperationRender("/i18n/docs/ipp/", locale);
  }

  @Override
  public String[] process(Operation operation, RenderData data) {
    return render.process(operation, data);
  }

  @Override
  public String[] processGroup(GroupOperation operation, RenderData data) {
    return render.processGroup(operation, data);
  }

}
