/*
 * Renders custom receipt data through a Velocity template file read from a directory given at
 * construction. Each call builds a new engine from the stored properties and loads the template.
 * It fills a context from RenderHelper plus the custom object, then splits the normalized output
 * into pieces. Any failure while loading or merging is logged and yields null.
 */
package ru.torteza.hardware.device.print.render2.custom;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderHelper;

public class TemplateCustomRender implements CustomRender {

  private String template;
  /**
   * Velocity engine settings: the file loader resolves the template name against the home
   * directory, and Velocity's own log goes to the log4j logger named "test".
   */
  private Properties properties;


  public TemplateCustomRender(String home, String template) {
        this.template = template;
        properties = new Properties();
        properties.setProperty("file.resource.loader.path", home);
        properties.setProperty("runtime.log.logsystem.log4j.logger", "test");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
  }

  @Override
  public String[] process(CustomData customData, RenderData data) {

    VelocityEngine ve = null;
    Template t = null;

    try {
      ve = new VelocityEngine(properties);
      t = ve.getTemplate(template, "utf-8");

    } catch (Exception ex) {
      Logger.getLogger("print").error(ex, ex);
      return null;
    }

    VelocityContext context = RenderHelper.createContext(customData.getDealer(), customData.getPoint(),
            customData.getPaymentSystem(), customData.getBank(), data);

    // Templates reach the whole CustomData object as $custom, alongside the values RenderHelper
    // puts.
    context.put("custom", customData);
    StringWriter sw = new StringWriter();
    try {
      t.merge(context, sw);
      // CRLF is replaced before LF, so "a\r\nb" becomes "a<br>b" and not "a\r<br>b". String.split
      // drops trailing empty strings, so "A<cut/>B<cut/>" yields ["A", "B"].
      return sw.toString().replace("\r\n", "<br>").replace("\n", "<br>").split("<cut/>");
    } catch (Exception ex) {
      Logger.getLogger("print").error("Генерация чека не может быть произведена", ex);
      return null;
    }
  }
}
