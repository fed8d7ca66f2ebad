/*
 * Renders operation receipts from one external template file for both single and group operations,
 * with a fallback render on failure. Each call builds a new Velocity engine from the constructor's
 * properties, fills the context and merges the template. process passes the result through
 * RenderHelper.processImage, while processGroup splits it on <cut/> itself. On an exception,
 * process falls back to RenderFactory's default operation render for the device type, and
 * processGroup to RenderFactory.createOperationRender with a null second argument. Both then call
 * the fallback's process method, or return a single empty string when no render is available.
 */
package ru.torteza.hardware.device.print.render2.op;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderHelper;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;

public class TemplateOperationRender implements OperationRender {
  
  private String template;
  private Properties properties;
  /**
   * Used only to create the fallback render; the template path does not depend on it.
   */
  private Locale locale;
  
  public TemplateOperationRender(String home, String template, Locale locale) {
    this.template = template;
    this.locale = locale;
    properties = new Properties();
    properties.setProperty("file.resource.loader.path", home);
    properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
    properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
  }
  
  @Override
  public String[] process(Operation operation, RenderData data) {
    
    VelocityEngine ve = null;
    Template t = null;
    
    try {
      ve = new VelocityEngine(properties);
      // process and processGroup load the same template name, so one file serves both context
      // shapes.
      t = ve.getTemplate(template, "utf-8");
      
      VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
              operation.getPaymentSystem(), operation.getBank(), data);
      
      context.put("operation", operation);
      context.put("service", operation.getService());
      context.put("provider", operation.getService().getProvider());
      context.put("operator", operation.getService().getOperator());  
      context.put("app_path", PathUtils.getAppHome());  
      context.put("SumFormatter", SumFormatter.class);  
      // The cashless value is put only by process, not by processGroup.
      context.put("cashless", operation.getCashlessData());
      StringWriter sw = new StringWriter();
      t.merge(context, sw);
      return RenderHelper.processImage(sw.toString());
    } catch (Exception ex) {
      Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера", ex);
      Logger.getLogger("print").info("Использую типовой рендер");
      
      OperationRender render = RenderFactory.createDefaultOperationRender(data.getDeviceType(), locale);
      if (render != null) {
        Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
        return render.process(operation, data);
      } else {
        Logger.getLogger("print").error("Образ чека не создан");
        // This branch yields a one-element array holding an empty string instead of null.
        return new String[]{""};
      }
    }
  }
  
  /**
   * Unlike process, the context here lacks cashless, and the output skips
   * RenderHelper.processImage.
   */
  public String[] processGroup(GroupOperation operation, RenderData data) {
    
    VelocityEngine ve = null;
    Template t = null;
    
    try {
      ve = new VelocityEngine(properties);
      t = ve.getTemplate(template, "utf-8");
      
      VelocityContext context = RenderHelper.createContext(operation.getDealer(), operation.getPoint(),
              operation.getPaymentSystem(), operation.getBank(), data);
      
      context.put("operation", operation);
      context.put("service", operation.getService());
      context.put("provider", operation.getService().getProvider());
      context.put("operator", operation.getService().getOperator());    
      context.put("app_path", PathUtils.getAppHome());
     
      context.put("SumFormatter", SumFormatter.class);  
      
      StringWriter sw = new StringWriter();
      t.merge(context, sw);
      // CRLF is replaced before LF, so "a\r\nb" becomes "a<br>b", and "A<cut/>B" splits into two
      // pieces.
      return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
    } catch (Exception ex) {
      Logger.getLogger("print").error("Ошибка при использовании шаблонного рендера", ex);
      Logger.getLogger("print").info("Использую типовой рендер");
      
      // The fallback receives the group operation through its process method, not processGroup.
      OperationRender render = RenderFactory.createOperationRender(data.getDeviceType(), null, locale);
      if (render != null) {
        Logger.getLogger("print").info("Создаю образ чека стандартным рендером");
        return render.process(operation, data);
      } else {
        Logger.getLogger("print").error("Образ чека не создан");
        return new String[]{""};
      }
    }
  }
}
