package ru.torteza.hardware.device.present;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.present.leader.LeaderPresentDispenser;

/**
 * Builds a Dispenser by name. Only "leader", in any letter case, gives a LeaderPresentDispenser. A
 * null name, null options or any other name returns null, while the network options and listeners
 * are passed on unchecked.
 */
public class Factory {

    public static Dispenser createNetwork(String name, DispenserOptions pdo, DispenserNetworkOptions pnc, StatusListener statusListener, DeviceInfoListener infoListener) {
        if (name == null || pdo == null)
            return null;
        if ("leader".equalsIgnoreCase(name))
            return new LeaderPresentDispenser(pdo, pnc, statusListener, infoListener);
        else
            return null;
    }
}
