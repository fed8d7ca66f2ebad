/*
 * Decides whether a Z-report is printed on KKM buffer trouble from the current point's reference
 * attributes; each flag is on only when its attribute equals "true", ignoring case.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.reference.ReferenceManager;

/**
 * Печать Z-отчета при переполнении буфера ККМ - по атрибутам точки из справочников
 * (zreport-buffer-not-supported, zreport-buffer-full = true).
 */
public class RefsKkmControl implements KkmControl {

    public boolean isPrintZreportWhileBufferIsNotSupported() {
        return isSet("zreport-buffer-not-supported");
    }

    public boolean isPrintZreportWhileBufferIsFull() {
        return isSet("zreport-buffer-full");
    }

    private boolean isSet(String attribute) {
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            return rm.getPoint() != null && rm.getPoint().getAttributes() != null
                    && "true".equalsIgnoreCase(rm.getPoint().getAttributes().get(attribute));
        } catch (Exception ex) {
            return false;
        }
    }
}
