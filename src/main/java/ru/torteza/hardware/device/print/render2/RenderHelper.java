package ru.torteza.hardware.device.print.render2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;

import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;

/**
 * Общие средства рендеров: движок Velocity для строковых шаблонов, чтение типовых шаблонов из
 * jar, общий контекст и разбиение результата на чеки.
 */
public class RenderHelper {

  private static VelocityEngine engine;

  /**
   * Движок, читающий шаблоны из репозитория StringResourceLoader. Создается один раз; до его
   * создания репозитория по умолчанию нет.
   */
  public static synchronized VelocityEngine getVelocityEngine() throws Exception {
    if (engine == null) {
      VelocityEngine ve = new VelocityEngine();
      ve.setProperty("resource.loader", "string");
      ve.setProperty("string.resource.loader.class", StringResourceLoader.class.getName());
      ve.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
      ve.setProperty("runtime.log.logsystem.log4j.logger", "print");
      ve.init();
      engine = ve;
    }
    return engine;
  }

  /**
   * Текст шаблона из classpath в UTF-8. Сначала ищется path_язык_СТРАНА, затем path_язык, затем
   * path. null - шаблон не найден.
   */
  public static String getTemplateFromJar(String path, Locale locale) {
    String[] names = {path + "_" + locale.getLanguage() + "_" + locale.getCountry(), path + "_" + locale.getLanguage(), path};
    for (String name : names) {
      InputStream is = RenderHelper.class.getResourceAsStream(name);
      if (is != null) {
        try {
          return IOUtils.toString(is, "UTF-8");
        } catch (IOException ex) {
          Logger.getLogger("print").error("Error on read template " + name, ex);
        } finally {
          IOUtils.closeQuietly(is);
        }
      }
    }
    return null;
  }

  /**
   * Общий контекст шаблона: dealer, point, paymentSystem, bank, advertisement, width, fiscal,
   * fiscalDepartments и дополнительные значения RenderData под их ключами.
   */
  public static VelocityContext createContext(Dealer dealer, Point point, PaymentSystem paymentSystem, Bank bank, RenderData data) {
    VelocityContext context = new VelocityContext();
    context.put("dealer", dealer);
    context.put("point", point);
    context.put("paymentSystem", paymentSystem);
    context.put("bank", bank);
    if (data != null) {
      context.put("advertisement", data.getAdvertisement());
      context.put("width", data.getPrintWidth());
      context.put("fiscal", data.isFiscalMode());
      context.put("fiscalDepartments", data.isUseFiscalDepartments());
      if (data.getAdditional() != null) {
        for (Map.Entry<String, Object> e : data.getAdditional().entrySet()) {
          context.put(e.getKey(), e.getValue());
        }
      }
    }
    return context;
  }

  /**
   * Переводы строк становятся тегом <br>, а текст делится на чеки по тегу <cut/>. Например,
   * "a\r\nb<cut/>c" дает {"a<br>b", "c"}.
   */
  public static String[] processImage(String image) {
    return image.replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
  }
}
