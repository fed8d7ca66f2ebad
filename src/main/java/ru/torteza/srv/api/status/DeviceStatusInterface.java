/*
 * Contract for sending device statuses, DeviceInfo records from the hardware package and a single
 * UpdateState, each answered with a boolean.
 */
package ru.torteza.srv.api.status;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.srv.connector.ConnectorException;

public interface DeviceStatusInterface {
    boolean sendStatuses(DeviceStatus[] deviceStatus) throws ConnectorException;
    boolean sendDeviceInfo(DeviceInfo[] deviceInfos) throws ConnectorException;
    boolean sendUpdateState(UpdateState state) throws ConnectorException;
}
