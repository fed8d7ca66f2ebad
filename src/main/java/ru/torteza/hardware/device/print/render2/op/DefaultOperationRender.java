/*
 * Renders operation receipts from templates bundled in the jar: "operation" for a single operation
 * and "group" for a group, both found by path prefix and locale. Each method loads the template
 * text, stores it in Velocity's string resource repository as "default", and fetches it through
 * RenderHelper's engine. It then fills a context and hands the merged text to
 * RenderHelper.processImage. A missing template or any exception is logged and gives null.
 */
package ru.torteza.hardware.device.print.render2.op;

import i18n.B;

import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;

public class DefaultOperationRender implements OperationRender {

  private Logger log;
  private String path;
  /**
   * May be null; each call then uses the JVM default locale current at that moment.
   */
  private Locale locale;

  public DefaultOperationRender(Locale locale) {
    this("/i18n/docs/pos/", locale);
  }

  public DefaultOperationRender(String path, Locale locale) {
    this.path = path;
    this.locale = locale;
    this.log = Logger.getLogger("print");
  }

  @Override
  public String[] process(Operation operation, RenderData data) {
    try {
      VelocityEngine engine = RenderHelper.getVelocityEngine();
      // path is joined to "operation" with no separator, so "/i18n/docs/pos/" gives
      // "/i18n/docs/pos/operation".
      String templateImage = RenderHelper.getTemplateFromJar(path + "operation", locale == null ? Locale.getDefault() : locale);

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


      // RenderHelper supplies the dealer, point, payment system and bank values, and the puts
      // below add the operation-specific names.
      VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
              operation.getPaymentSystem(), operation.getBank(), data);

      context.put("operation", operation);
      context.put("service", operation.getService());
      // getService() must return non-null here; otherwise the NullPointerException is caught below
      // and the receipt is null.
      context.put("provider", operation.getService().getProvider());
      context.put("operator", operation.getService().getOperator());
      context.put("app_path", PathUtils.getAppHome());
      // The Class object itself is exposed, so templates can call SumFormatter's static methods
      // through it.
      context.put("SumFormatter", SumFormatter.class);
      context.put("cashless", operation.getCashlessData());
      //Выводим результат
      StringWriter sw = new StringWriter();
      template.merge(context, sw);

      return RenderHelper.processImage(sw.toString());
    } catch (Exception ex) {
      log.error(ex, ex);
      return null;
    }

  }

  /**
   * Same flow as process, but with the "group" template and a smaller context: app_path,
   * SumFormatter and cashless are not put, so group templates cannot use them.
   */
  public String[] processGroup(GroupOperation operation, RenderData data) {
    try {
      VelocityEngine engine = RenderHelper.getVelocityEngine();
      String templateImage = RenderHelper.getTemplateFromJar(path + "group", locale == null ? Locale.getDefault() : locale);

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


      VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
              operation.getPaymentSystem(), operation.getBank(), data);

      context.put("operation", operation);
      context.put("service", operation.getService());
      context.put("provider", operation.getService().getProvider());
      context.put("operator", operation.getService().getOperator());

      //Выводим результат
      StringWriter sw = new StringWriter();
      template.merge(context, sw);

      return RenderHelper.processImage(sw.toString());
    } catch (Exception ex) {
      log.error(ex, ex);
      return null;
    }

  }
}
