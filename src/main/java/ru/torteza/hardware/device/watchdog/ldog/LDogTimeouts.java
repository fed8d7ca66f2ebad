/*
 * Holds the four timeouts that LDogApi reads from and writes to the device. All four start at 0.
 * When sent, each is cut to its low 16 bits.
 */
package ru.torteza.hardware.device.watchdog.ldog;

public class LDogTimeouts {

    private int startTimeout;
    private int pingTimeout;
    private int resetPcTimeout;
    private int resetModemTimeout;

    public int getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimeout(int pingTimeout) {
        this.pingTimeout = pingTimeout;
    }

    public int getResetModemTimeout() {
        return resetModemTimeout;
    }

    public void setResetModemTimeout(int resetModemTimeout) {
        this.resetModemTimeout = resetModemTimeout;
    }

    public int getResetPcTimeout() {
        return resetPcTimeout;
    }

    public void setResetPcTimeout(int resetPcTimeout) {
        this.resetPcTimeout = resetPcTimeout;
    }

    public int getStartTimeout() {
        return startTimeout;
    }

    public void setStartTimeout(int startTimeout) {
        this.startTimeout = startTimeout;
    }

    @Override
    public String toString() {
        return "LDogTimeouts{" + "startTimeout=" + startTimeout + ", pingTimeout=" + pingTimeout + ", resetPcTimeout=" + resetPcTimeout + ", resetModemTimeout=" + resetModemTimeout + '}';
    }
}
