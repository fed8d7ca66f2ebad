package ru.torteza.hardware.device.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.external.ExternalWatchDog;
import ru.torteza.hardware.device.watchdog.simple.SimpleWathDog;
import ru.torteza.hardware.device.watchdog.software.SoftwareWatchDog;
import ru.torteza.io.serial.SerialPort;

/**
 * WatchDogFactory as TerminalApplication calls it with the configured type, port and settings.
 */
public class WatchDogFactoryTest {

    private final SerialPort port = new SerialPort("/nonexistent/ttyS9");
    private final WatchDogSettings settings = new WatchDogSettings();

    @Test
    public void choosesTheDriverOfTheConfiguredType() {
        assertTrue(WatchDogFactory.createInstance(DeviceType.SimpleRTS, port, settings) instanceof SimpleWathDog);
        assertTrue(WatchDogFactory.createInstance(DeviceType.External, port, settings) instanceof ExternalWatchDog);
        // the USB board's library (straggsm) is not installed, so the modem-driven watchdog is used
        WatchDog software = WatchDogFactory.createInstance(DeviceType.Software, port, settings);
        assertTrue(software instanceof SoftwareWatchDog);
        assertEquals("Software", software.getInfo().getDeviceType());
        // a watchdog type without a driver, and a missing type, give no watchdog
        assertNull(WatchDogFactory.createInstance(DeviceType.Platix, port, settings));
        assertNull(WatchDogFactory.createInstance(null, port, settings));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesATypeOfAnotherDeviceClass() {
        WatchDogFactory.createInstance(DeviceType.Ccnet, port, settings);
    }

    @Test
    public void externalWatchDogResetsTheModemChannelThroughTheOsScript() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File bin = new File(home, "bin");
        bin.mkdir();
        File out = new File(home, "args.txt");
        File script = new File(bin, "rebootModem");
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" > " + out + "\n").getBytes());
        script.setExecutable(true);
        String old = System.getProperty("app.home");
        System.setProperty("app.home", home.getPath());
        try {
            settings.setModemChannel(2);
            WatchDogFactory.createInstance(DeviceType.External, port, settings).resetModem();
            assertEquals("2", new String(Files.readAllBytes(out.toPath())).trim());
        } finally {
            if (old == null) {
                System.clearProperty("app.home");
            } else {
                System.setProperty("app.home", old);
            }
            out.delete();
            script.delete();
            bin.delete();
            home.delete();
        }
    }
}
