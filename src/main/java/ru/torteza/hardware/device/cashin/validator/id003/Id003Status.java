package ru.torteza.hardware.device.cashin.validator.id003;

/**
 * Ответ на опрос: код состояния и уточняющий байт (номер купюры, причина отказа, ошибка).
 * Равны ответы с одинаковыми обоими байтами.
 */
public class Id003Status {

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
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Id003Status other = (Id003Status) obj;
        return status == other.status && subStatus == other.subStatus;
    }

    @Override
    public int hashCode() {
        return status * 256 + subStatus;
    }
}
