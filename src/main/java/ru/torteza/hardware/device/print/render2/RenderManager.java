package ru.torteza.hardware.device.print.render2;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.render2.custom.TemplateCustomRender;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Строит образы чеков для устройства: шаблон берется по RenderData.renderName, без него -
 * типовой для типа устройства. Результат - тексты чеков по одному на отрезку, либо null.
 */
public class RenderManager {

  public static String[] renderingOperation(DeviceType type, Operation operation, RenderData data) {
    return RenderFactory.createOperationRender(type, data.getRenderName(), operation.getLocale()).process(operation, data);
  }

  public static String[] renderingGroupOperation(DeviceType type, GroupOperation operation, RenderData data) {
    return RenderFactory.createOperationRender(type, data.getRenderName(), operation.getLocale()).processGroup(operation, data);
  }

  public static String[] renderingMoneyCollection(DeviceType type, MoneyCollection moneyCollection, RenderData data) {
    return RenderFactory.createMoneyCollectionRender(type, data.getRenderName()).process(moneyCollection, data);
  }

  /**
   * Произвольный документ печатается только по своему файловому шаблону.
   */
  public static String[] renderingCustomData(DeviceType type, CustomData customData, RenderData data) {
    return new TemplateCustomRender(RenderFactory.getHome(), data.getRenderName()).process(customData, data);
  }
}
