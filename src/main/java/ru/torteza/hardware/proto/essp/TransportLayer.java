/*
 * Contract for sending a command with payload to a slave address and returning the reply bytes,
 * optionally with a response timeout.
 */
package ru.torteza.hardware.proto.essp;

import java.io.IOException;

public interface TransportLayer {

    byte[] sendPacket(int cmd, byte[] data, int slaveId) throws IOException;
    byte[] sendPacket(int cmd, byte[] data, int slaveId, int responseTimeout) throws IOException;
}
