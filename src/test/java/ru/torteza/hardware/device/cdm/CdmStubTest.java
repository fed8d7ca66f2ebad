package ru.torteza.hardware.device.cdm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.io.serial.SerialPort;

/**
 * A probe that hands detection to an external search module, with no such module installed.
 */
public class CdmStubTest {

    @Test
    public void withoutExternalModuleTheDeviceIsNotFoundAndTheReasonIsSaid() {
        try {
            new CdmStub(new SerialPort("/nonexistent/ttyS9")).look(true);
            fail("no external module is installed");
        } catch (NoSuchDeviceException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("[Нет внешних библиотек]"));
        }
    }
}
