/*
 * Renders a money-collection receipt from a template bundled in the jar, chosen by path prefix and
 * the default locale. The template text is stored in Velocity's string resource repository under
 * the name "default" and then fetched through RenderHelper's engine. It is merged with a context
 * that holds the collection, the sorted banknote and coin units, and the total. The output is
 * normalized to <br> line breaks and split on <cut/>. A missing template or any exception gives
 * null.
 */
package ru.torteza.hardware.device.print.render2.mc;

import i18n.B;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;

public class DefaultMoneyCollectionRender implements MoneyCollectionRender {
  private Logger log;
  private String path;

  public DefaultMoneyCollectionRender() {
    this("/i18n/docs/pos/");
  }  
  public DefaultMoneyCollectionRender(String path) {
    this.path = path;
    this.log = Logger.getLogger("print");
  }
  
  @Override
  public String[] process(MoneyCollection mc, RenderData data) {

    try {
      VelocityEngine engine = RenderHelper.getVelocityEngine();
      // The prefix is joined to "collection" with no separator, so "/i18n/docs/pos/" gives
      // "/i18n/docs/pos/collection".
      String templateImage = RenderHelper.getTemplateFromJar(path+"collection", Locale.getDefault());

      if (templateImage == null) {
        log.error(B.log("hdw.print.render.default.template.error"));
        return null;
      }

      //Получаем репозиторий для шаблонов
      StringResourceRepository repository = StringResourceLoader.getRepository();
      //Добавляем в репозиторий шаблон по имени

      repository.putStringResource("default", templateImage);

      //Получаем шаблон из репозитория
      Template template = engine.getTemplate("default", "utf-8");
      // total is the sum of the keeper map's values across all its keys; with two units holding 3
      // and 5 it is 8.
      int total = 0;

      for (CashUnit unit : mc.getKeeper().getCashUnits().keySet()) {
        total += mc.getKeeper().getCashUnits().get(unit);
      }

      // TreeSet orders the units by their natural ordering, so templates iterate them sorted
      // whatever order CashFactory returns them in.
      TreeSet<CashUnit> banknotes = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCashUnits()));
      TreeSet<CashUnit> coins = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCoinUnits()));

      VelocityContext context = RenderHelper.createContext(mc.getDealer(), mc.getPoint(),
              mc.getPaymentSystem(), mc.getBank(), data);

      context.put("mc", mc);      
      context.put("banknotes", banknotes);
      context.put("coins", coins);
      context.put("total", total);
        
      // Only a cash acceptor gets banknotes as $units; every other device class, null included,
      // gets coins.
      if (mc.getDeviceClass() == DeviceClass.CashAcceptor) {
        context.put("units", banknotes);
      } else {
        context.put("units", coins);
      }  
      
      //Выводим результат
      StringWriter sw = new StringWriter();
      template.merge(context, sw);
      
      return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
    } catch (Exception ex) {
      // Failures in template lookup, context building or merge all end here and make the receipt
      // null.
      log.error(ex, ex);
      return null;
    }
  }
}
