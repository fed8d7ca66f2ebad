/*
 * Checks DeviceType.getByDeviceClass for cash acceptors. With true, only active types come back.
 * With false, inactive ones such as ValidatorStub come back too. Every listed type belongs to the
 * class asked for.
 */
package ru.torteza.hardware.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DeviceTypeTest {

    @Test
    public void listsTypesOfAClassAndLeavesInactiveOnesOutWhenAsked() {
        List<DeviceType> active = DeviceType.getByDeviceClass(DeviceClass.CashAcceptor, true);
        List<DeviceType> all = DeviceType.getByDeviceClass(DeviceClass.CashAcceptor, false);
        for (DeviceType t : all) {
            assertEquals(DeviceClass.CashAcceptor, t.getDeviceClass());
            assertEquals(t.isActive(), active.contains(t));
        }
        assertTrue(active.contains(DeviceType.Ccnet));
        assertFalse(DeviceType.ValidatorStub.isActive());
        assertTrue(all.contains(DeviceType.ValidatorStub));
        // EU9Coin is expected to fall outside the cash acceptor list.
        assertFalse(all.contains(DeviceType.EU9Coin));
    }
}
