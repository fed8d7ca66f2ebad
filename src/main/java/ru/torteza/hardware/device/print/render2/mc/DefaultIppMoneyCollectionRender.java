/*
 * Money-collection render for the IPP document set. Every call is delegated to a
 * DefaultMoneyCollectionRender that reads templates under /i18n/docs/ipp/ instead of the POS path.
 */
package ru.torteza.hardware.device.print.render2.mc;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;

public class DefaultIppMoneyCollectionRender implements MoneyCollectionRender {

  private MoneyCollectionRender render;

  public DefaultIppMoneyCollectionRender() {
    render = new DefaultMoneyCollectionRender("/i18n/docs/ipp/");
  }

  @Override
  public String[] process(MoneyCollection moneyCollection, RenderData data) {
    return render.process(moneyCollection, data);
  }
}
