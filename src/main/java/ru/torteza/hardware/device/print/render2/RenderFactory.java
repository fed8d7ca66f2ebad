/*
 * Chooses operation and money collection renderers. A non-empty template name gives a
 * file-template renderer rooted at getHome(). Otherwise the device class of the given type picks a
 * built-in renderer. Both the operation and the money collection paths follow this same two-step
 * choice.
 */
package ru.torteza.hardware.device.print.render2;

import java.io.File;
import java.util.Locale;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.render2.mc.DefaultIppMoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.mc.DefaultMoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.mc.MoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.mc.TemplateMoneyCollectionRender;
import ru.torteza.hardware.device.print.render2.op.DefaultIppOperationRender;
import ru.torteza.hardware.device.print.render2.op.DefaultKkmOperationRender;
import ru.torteza.hardware.device.print.render2.op.DefaultOperationRender;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.render2.op.TemplateOperationRender;
import ru.torteza.system.util.PathUtils;

/**
 * Выбор рендера: файловый шаблон из каталога templates приложения, если имя задано, иначе
 * типовой шаблон по классу устройства (ipp, kkm для фискальных, pos для остальных).
 */
public class RenderFactory {

  /**
   * Каталог файловых шаблонов чеков.
   */
  static String getHome() {
    // Recomputed from PathUtils.getAppHome() on each call rather than cached.
    return PathUtils.getAppHome() + File.separator + "templates";
  }

  public static OperationRender createOperationRender(DeviceType type, String name, Locale locale) {
    // null and "" are treated alike. A blank name such as " " is not empty and still selects a
    // file template.
    if (name != null && !name.isEmpty()) {
      return new TemplateOperationRender(getHome(), name, locale);
    }
    return createDefaultOperationRender(type, locale);
  }

  public static OperationRender createDefaultOperationRender(DeviceType type, Locale locale) {
    // A null type, or a type whose class is null, matches neither branch and gets the generic
    // renderer.
    DeviceClass dc = type == null ? null : type.getDeviceClass();
    if (dc == DeviceClass.IppPrinter) {
      return new DefaultIppOperationRender(locale);
    } else if (dc == DeviceClass.FiscalPrinter) {
      return new DefaultKkmOperationRender(locale);
    }
    return new DefaultOperationRender(locale);
  }

  public static MoneyCollectionRender createMoneyCollectionRender(DeviceType type, String name) {
    if (name != null && !name.isEmpty()) {
      return new TemplateMoneyCollectionRender(getHome(), name);
    }
    return createDefaultMoneyCollectionRender(type);
  }

  public static MoneyCollectionRender createDefaultMoneyCollectionRender(DeviceType type) {
    DeviceClass dc = type == null ? null : type.getDeviceClass();
    if (dc == DeviceClass.IppPrinter) {
      return new DefaultIppMoneyCollectionRender();
    } else if (dc == DeviceClass.FiscalPrinter) {
      // Fiscal printers use the same class as the default case, only given the kkm resource
      // prefix.
      return new DefaultMoneyCollectionRender("/i18n/docs/kkm/");
    }
    return new DefaultMoneyCollectionRender();
  }
}
