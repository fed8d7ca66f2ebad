/*
 * Mutable holder for one poll reply that the setters fill field by field; comparing by value lets
 * a caller see whether a reply changed.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

/**
 * Ответ на опрос: код состояния и уточняющий байт (номер купюры, причина отказа, ошибка).
 * Равны ответы с одинаковыми обоими байтами.
 */
public class CcnetStatus {

    private int status;
    private int subStatus;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class check means an instance of a subclass never equals a plain CcnetStatus.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CcnetStatus other = (CcnetStatus) obj;
        return status == other.status && subStatus == other.subStatus;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; when both fields fit in a byte each pair hashes differently,
        // e.g. 0x1C, 0x60 gives 28*256+96 = 7264.
        return status * 256 + subStatus;
    }

    @Override
    public String toString() {
        return String.format("CcnetStatus[0x%02x, 0x%02x]", status, subStatus);
    }
}
