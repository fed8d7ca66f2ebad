/*
 * Holds process-wide hardware settings: a properties table loaded once when the class initializes,
 * a settable firmware directory, and a lookup of attached smart-card readers. The table is read
 * from the path in the system property hardware.configuration, or from ./res/hardware.properties
 * when that property is unset or empty. Parameter reads build a key from the device class code,
 * the device type and the parameter name, and then look it up in that shared table.
 */
package ru.torteza.hdw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.utils.BU;

public class Hardware {
    public static final String PARAM_INIT = "init";

    private static final Logger LOG = Logger.getLogger(Hardware.class);

    private static File firmwarePath = new File(".");
    private static final Properties PROP = new Properties();

    static {
        String path = System.getProperty("hardware.configuration");
        File hdwconf = new File(path != null && !path.isEmpty() ? path : "./res/hardware.properties");
        // An unreadable file is skipped without logging, and the table stays empty, so every byte
        // parameter falls back to the caller's default.
        if (hdwconf.canRead()) {
            InputStream is = null;
            try {
                is = new FileInputStream(hdwconf);
                PROP.load(is);
            } catch (IOException ex) {
                LOG.error("Error on load hardware properties from " + hdwconf.getAbsolutePath(), ex);
            } finally {
                // closeQuietly also accepts the null stream left behind when the FileInputStream
                // constructor throws.
                IOUtils.closeQuietly(is);
            }
        }
    }

    private Hardware() {
    }

    public static String getVersion() {
        return "3.8.2";
    }

    public static List<DeviceInfo> lookupUsbDevices() {
        List<DeviceInfo> dis = new LinkedList<DeviceInfo>();

        CardTerminals cts = TerminalFactory.getDefault().terminals();
        // A CardException while listing readers is swallowed, so a failure returns the same empty
        // list as having no readers.
        try {
            List<CardTerminal> list = cts.list();
            // All readers are folded into one DeviceInfo: its model is the first reader's name and
            // its info is every name joined by commas, so readers A and B give info "A,B".
            if (!list.isEmpty()) {
                DeviceInfo di = new DeviceInfo((short) 24, "vendor.example");
                di.setModel(list.get(0).getName());

                String str = "";
                for (CardTerminal ct : list) {
                    str += (str.isEmpty() ? "" : ",") + ct.getName();
                }
                di.setInfo(str);
                dis.add(di);
            }
        } catch (CardException ex) {
        }

        return dis;
    }

    public static File getFirmwarePath() {
        return firmwarePath;
    }

    public static void setFirmwarePath(File firmwarePath) {
        // Rejecting null means getFirmwarePath never returns null; until this is called it returns
        // the working directory ".".
        if (firmwarePath == null) {
            throw new NullPointerException("Path is null");
        }
        Hardware.firmwarePath = firmwarePath;
    }

    public static boolean ioDebugEnable() {
        // Only the presence of the property matters, so any value, including an empty one, turns
        // debugging on.
        return System.getProperty("io-debug") != null;
    }

    public static byte[] getBytesParam(DeviceId did, String param, byte[] def) {
        String value = PROP.getProperty(getParamKey(did, param));
        // The default is returned whenever the stored value is not accepted by BU.isHexString,
        // which includes a key that has no entry.
        return BU.isHexString(value) ? BU.convertFromHex(value) : def;
    }

    public static byte[] getBytesParam(DeviceId did, String param) {
        return getBytesParam(did, param, null);
    }


    private static String getParamKey(DeviceId did, String param) {
        // Both checks throw IllegalArgumentException rather than returning the default, so callers
        // must always pass a device id and a non-empty name.
        if (did == null) {
            throw new IllegalArgumentException("DeviceId is null");
        }
        if (param == null || param.isEmpty()) {
            throw new IllegalArgumentException("Param is not set");
        }
        // The key has the form classCode.type.param, for example "<code>.<type>.init" for
        // PARAM_INIT.
        return DeviceClass.getCode(did.getDeviceClass()) + "." + did.getType() + "." + param;
    }

}
