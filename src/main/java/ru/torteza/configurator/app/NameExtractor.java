/*
 * Builds display text and combo box models for devices, ports and watchdog channels. Names and
 * descriptions are looked up in the devices resource bundle, and most lookups fall back to a
 * built-in text when that fails. Each model begins with an entry whose object is null, labelled
 * with getDeviceName(null), which reads the key "device.null". Most labels are wrapped by
 * getComboBoxTitle into a fixed-height HTML cell.
 */
package ru.torteza.configurator.app;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogDescriptor;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

public class NameExtractor {

    public static String getDeviceName(DeviceType deviceType) {

        try {
            // The key is "device." plus the type's string form; a missing bundle or key throws,
            // the exception is ignored, and the raw toString is returned.
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device."+deviceType);
        } catch (Exception ex) {
        }
        return deviceType.toString();
    }

    public static String getDeviceClassName(DeviceClass deviceClass) {

        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("class."+deviceClass);
        } catch (Exception ex) {
        }
        return deviceClass.toString();
    }

    public static String getUndefinedName() {

        try {
            // The bundle text is wrapped as a combo title, but the "<?>" fallback is returned
            // without wrapping.
            return getComboBoxTitle(ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("undefined"));
        } catch (Exception ex) {
        }
        return "<?>";
    }

    public static List<ComboBoxItem> getModelByType(DeviceClass deviceClass) {
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        // This null-object first entry stands for no device, so code reading getObject from a
        // selection must accept null.
        model.add(new ComboBoxItem(null, getComboBoxTitle(getDeviceName(null))));
        for (DeviceType dt : DeviceType.getByDeviceClass(deviceClass, true)) {
            // Types that AppDefaults does not allow are left out of the list.
            if (AppDefaults.getInstance().isDeviceAllowed(dt))
                model.add(new ComboBoxItem(dt, getComboBoxTitle(getDeviceName(dt))));
        }
        return model;
    }

    public static List<ComboBoxItem> getModelByCategoryDeviceDescription(String category) {
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        model.add(new ComboBoxItem(null, getComboBoxTitle(getDeviceName(null))));
        for (DeviceDescription dd : HardwareLookup.lookup(category)) {
            // Description entries use the plain name, not the HTML title wrapper the other models
            // use.
            model.add(new ComboBoxItem(dd, dd.getName()));
        }
        return model;
    }


    public static List<ComboBoxItem> getWatchDogChannelsModel(WatchDogDescriptor watchDogDescriptor) {
        List<ComboBoxItem> eventsModel = new LinkedList<ComboBoxItem>();
        eventsModel.add(new ComboBoxItem(null, getComboBoxTitle(getDeviceName(null))));
        for (EventListener.Event.Channel ev : watchDogDescriptor.getChannels())
            eventsModel.add(new ComboBoxItem(ev, getComboBoxTitle(ev.toString())));
        return eventsModel;
    }

    public static String getDeviceDescription(DeviceType deviceType) {
        try {
            return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device."+deviceType+".description");
        } catch (Exception ex) {
        }
        // The fallback key "device.null.description" is read outside the try, so if it is missing
        // the exception propagates.
        return ResourceBundle.getBundle("ru.torteza.configurator.resources.devices").getString("device.null.description");
    }

    public static String getDeviceDescription(DeviceDescription dd) {
        return dd==null ? null:dd.getDescription();
    }

    public static String getPortDescription(SerialPort port) {
        // A null port gives an empty string; otherwise the result is the serial parameters'
        // toString text.
        if (port==null) return "";
        SerialParams sp = port.getParams();
        return new StringBuilder().append(sp.toString()).toString();
    }

    public static String getComboBoxTitle(String title) {
        // Swing renders text starting with <html> as HTML, so each entry becomes a left-aligned
        // cell 25px high; the title is inserted as is and may carry markup.
        return "<html><table><td style=\"height:25px;text-align:left;vertical-align:middle\">"+title+"</td></table>";
    }

}
