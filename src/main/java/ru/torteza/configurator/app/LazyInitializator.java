/*
 * Declares what the configurator's listeners and helpers need from the main application. This
 * covers keyboard and message dialogs, key store and key loading dialogs, serial ports by device
 * class, and the shared maps of device ports, types and descriptions. It also covers the modified
 * flag, applying scan results and refreshing the GUI.
 */
package ru.torteza.configurator.app;

import java.util.List;
import java.util.Map;

import ru.torteza.configurator.InfoDialog;
import ru.torteza.configurator.LoadKeyDialog;
import ru.torteza.configurator.SelectKeyStoreDialog;
import ru.torteza.configurator.TerminalKey;
import ru.torteza.configurator.TestCashinDialog;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.BasePort;
import ru.torteza.io.serial.SerialPort;

public interface LazyInitializator {

    public DigitalKeyboardDialog getDigitalKeyboard();
    public LetterKeyboardDialog getLetterKeyboard();

    public PortConfigurator getPortConfigurator();
    public InfoDialog getDialog(String text, boolean modal);
    public TestCashinDialog getCashinDialog();
    public SelectKeyStoreDialog getSelectKeyStoreDialog();
    public LoadKeyDialog getLoadKeyDialog();
    public void loadTerminalKey(TerminalKey tk);

    public SerialPort getSerialPort(DeviceClass dc);

    /**
     * Maps device class to port name, port name to SerialPort, and device class to its chosen type
     * and description; InitKkmListener reads the device type map.
     */
    public Map<DeviceClass, String>       getDevicePorts();
    public Map<String,     SerialPort>    getPorts();
    public Map<DeviceClass, DeviceType>   getDeviceTypes();
    public Map<DeviceClass, DeviceDescription> getDeviceNames();

    /**
     * The change listeners in this package call this with true after any edit.
     */
    public void setModifyState(boolean modifyState);
    public void processScanResult(List<DeviceClass> foundDevices, Map<BasePort, DeviceType> mplDevices);

    public void updateGui();
}
