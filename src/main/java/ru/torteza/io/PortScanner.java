/*
 * Lists serial ports and USB printer devices of a Linux machine from directory names under /sys
 * and /dev; both methods return an empty array, never null, when nothing is found.
 */
package ru.torteza.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

/**
 * Список портов машины (Linux).
 */
public class PortScanner {

    private static final File SYS_TTY = new File("/sys/class/tty");

    private static final File DEV = new File("/dev");

    /**
     * Последовательные порты: устройства tty, за которыми стоит оборудование
     * (/sys/class/tty/NAME/device); порты ttyS без микросхемы UART (type 0) пропускаются.
     *
     * @return полные имена, например /dev/ttyS0, /dev/ttyUSB0
     */
    public static String[] scanSerial() {
        List<String> res = new LinkedList<String>();
        // list returns null when /sys/class/tty is missing or unreadable, which selects the /dev
        // name fallback below.
        String[] names = SYS_TTY.list();
        if (names != null) {
            for (String name : names) {
                File dir = new File(SYS_TTY, name);
                // A tty without a device link has no hardware behind it, such as a virtual
                // console, and is skipped.
                if (!new File(dir, "device").exists() || isUnknownUart(new File(dir, "type"))) {
                    continue;
                }
                File dev = new File(DEV, name);
                if (dev.exists()) {
                    res.add(dev.getPath());
                }
            }
        } else {
            names = DEV.list();
            if (names != null) {
                for (String name : names) {
                    // For example ttyS0, ttyUSB12 and ttyACM0 match, while tty1 or ttyS alone do
                    // not.
                    if (name.matches("tty(S|USB|ACM)[0-9]+")) {
                        res.add(new File(DEV, name).getPath());
                    }
                }
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * USB-принтеры: /dev/usb/lp*.
     */
    public static String[] scanUsb() {
        List<String> res = new LinkedList<String>();
        File usb = new File(DEV, "usb");
        String[] names = usb.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("lp")) {
                    res.add(new File(usb, name).getPath());
                }
            }
        }
        return res.toArray(new String[res.size()]);
    }

    private static boolean isUnknownUart(File type) {
        if (!type.exists()) {
            return false;
        }
        try {
            // The sysfs type file holds a number followed by a newline; only "0" marks an unknown
            // UART, and a read error counts as known so the port stays listed.
            return "0".equals(new String(Files.readAllBytes(type.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException e) {
            return false;
        }
    }
}
