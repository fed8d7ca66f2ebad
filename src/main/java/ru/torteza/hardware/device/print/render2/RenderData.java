/*
 * Mutable bean with no logic, filled by the caller and read by the renderers and by
 * RenderHelper.createContext when it builds the template context.
 */
package ru.torteza.hardware.device.print.render2;

import java.util.Map;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;

/**
 * Данные для построения образа чека: имя шаблона, устройство, режим фискальной печати, ширина
 * печати, реклама и дополнительные значения для шаблона.
 */
public class RenderData {

  /**
   * When null or empty, RenderFactory picks the built-in renderer for the device type.
   * RenderManager.renderingCustomData passes it straight to TemplateCustomRender.
   */
  private String renderName;
  /**
   * Copied into the template context under the key "advertisement".
   */
  private String advertisement;
  private boolean useFiscalDepartments;
  private DeviceClass deviceClass;
  private DeviceType deviceType;
  /**
   * Exposed to templates as "fiscal".
   */
  private boolean fiscalMode;
  /**
   * Exposed to templates as "width".
   */
  private int printWidth;
  /**
   * Entries are put into the context after the standard keys. An entry named, for example, "width"
   * replaces the print width a template would otherwise see.
   */
  private Map<String, Object> additional;

  public String getRenderName() {
    return renderName;
  }

  public void setRenderName(String renderName) {
    this.renderName = renderName;
  }

  public String getAdvertisement() {
    return advertisement;
  }

  public void setAdvertisement(String advertisement) {
    this.advertisement = advertisement;
  }

  public boolean isUseFiscalDepartments() {
    return useFiscalDepartments;
  }

  public void setUseFiscalDepartments(boolean useFiscalDepartments) {
    this.useFiscalDepartments = useFiscalDepartments;
  }

  public DeviceClass getDeviceClass() {
    return deviceClass;
  }

  public void setDeviceClass(DeviceClass deviceClass) {
    this.deviceClass = deviceClass;
  }

  public DeviceType getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(DeviceType deviceType) {
    this.deviceType = deviceType;
  }

  public boolean isFiscalMode() {
    return fiscalMode;
  }

  public void setFiscalMode(boolean fiscalMode) {
    this.fiscalMode = fiscalMode;
  }

  public int getPrintWidth() {
    return printWidth;
  }

  public void setPrintWidth(int printWidth) {
    this.printWidth = printWidth;
  }

  public Map<String, Object> getAdditional() {
    return additional;
  }

  public void setAdditional(Map<String, Object> additional) {
    this.additional = additional;
  }
}
