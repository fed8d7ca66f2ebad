/*
 * Holds a transport layer, slave address, protocol number and logger for one device and rejects a
 * null layer; it defines no operations on them.
 */
package ru.torteza.hardware.proto.essp;

import org.apache.log4j.Logger;

public class SmartPayoutApi {

    private eSSPLayer layer;
    private int slaveId;
    private Logger log;
    private int proto;

    public SmartPayoutApi(eSSPLayer layer, int slaveId, int proto, Logger log) {
        if (layer == null) {
            throw new NullPointerException("eSSPLayer");
        }

        this.layer = layer;
        this.slaveId = slaveId;
        this.proto = proto;
        this.log = log;
    }
}
