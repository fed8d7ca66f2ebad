/*
 * Renders a money-collection receipt from an external template file and falls back to the device
 * type's default render when anything fails. Each call creates a fresh Velocity engine from the
 * constructor's properties. It fills the same context as the default render: the collection,
 * sorted banknote and coin sets, the total, and units chosen by device class. It then merges the
 * template and splits the output on <cut/>. On an exception it asks RenderFactory for a default
 * render and delegates to it, or returns a single empty string when there is none.
 */
package ru.torteza.hardware.device.print.render2.mc;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderHelper;

public class TemplateMoneyCollectionRender implements MoneyCollectionRender {

  private String template;
  private Properties properties;

  public TemplateMoneyCollectionRender(String home, String template) {
    this.template = template;
    this.properties = new Properties();
    properties.setProperty("file.resource.loader.path", home);
    // These two properties route Velocity's own log messages to the log4j logger named "test".
    properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
    properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
  }

  @Override
  public String[] process(MoneyCollection mc, RenderData data) {

    VelocityEngine ve = null;
    Template t = null;

    try {
      // A fresh engine is built on every call; no engine or template is kept in fields between
      // calls.
      ve = new VelocityEngine(properties);
      t = ve.getTemplate(template, "utf-8");
      int total = 0;

      // Sums the map's values; units holding 3 and 5 give a total of 8.
      for (CashUnit unit : mc.getKeeper().getCashUnits().keySet()) {
        total += mc.getKeeper().getCashUnits().get(unit);
      }

      TreeSet<CashUnit> banknotes = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCashUnits()));
      TreeSet<CashUnit> coins = new TreeSet<CashUnit>(Arrays.asList(CashFactory.getDefaultInstance().getCoinUnits()));

      VelocityContext context = RenderHelper.createContext(mc.getDealer(), mc.getPoint(),
              mc.getPaymentSystem(), mc.getBank(), data);

      context.put("mc", mc);
      context.put("banknotes", banknotes);
      context.put("coins", coins);
      context.put("total", total);

      if (mc.getDeviceClass() == DeviceClass.CashAcceptor) {
        context.put("units", banknotes);
      } else {
        context.put("units", coins);
      }


      StringWriter sw = new StringWriter();
      t.merge(context, sw);
      return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
    } catch (Exception ex) {
      Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера", ex);
      Logger.getLogger("print").error("Использую типовой рендер");
      // The fallback is chosen by the device type carried in data, and it receives the same
      // collection and data.
      MoneyCollectionRender render = RenderFactory.createDefaultMoneyCollectionRender(data.getDeviceType());

      if (render != null) {
        Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
        return render.process(mc, data);
      } else {
        Logger.getLogger("print").error("Образ чека не создан");
        // This branch returns a one-element array holding an empty string rather than null.
        return new String[]{""};
      }
    }
  }
}
