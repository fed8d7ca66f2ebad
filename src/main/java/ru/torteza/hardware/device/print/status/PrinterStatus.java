/*
 * Mutable set of four printer flags. equals and hashCode cover all four flags, so two statuses are
 * equal only when every flag matches.
 */
package ru.torteza.hardware.device.print.status;

/**
 * Состояние принтера. Новый статус: в сети, без ошибок, бумага есть.
 * Порядок аргументов конструктора: online, error, paperEnd, paperNearEnd.
 */
public class PrinterStatus {

    private boolean online;
    private boolean error;
    private boolean paperEnd;
    private boolean paperNearEnd;

    /**
     * Only online is set here; error, paperEnd and paperNearEnd keep Java's default of false.
     */
    public PrinterStatus() {
        online = true;
    }

    public PrinterStatus(boolean online, boolean error, boolean paperEnd, boolean paperNearEnd) {
        this.online = online;
        this.error = error;
        this.paperEnd = paperEnd;
        this.paperNearEnd = paperNearEnd;
    }

    /**
     * Принтер может печатать: в сети, без ошибки и с бумагой. Скорое окончание бумаги печати
     * не мешает.
     */
    public boolean isWork() {
        return online && !error && !paperEnd;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isPaperEnd() {
        return paperEnd;
    }

    public void setPaperEnd(boolean paperEnd) {
        this.paperEnd = paperEnd;
    }

    public boolean isPaperNearEnd() {
        return paperNearEnd;
    }

    public void setPaperNearEnd(boolean paperNearEnd) {
        this.paperNearEnd = paperNearEnd;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof PrinterStatus)) {
            return false;
        }
        PrinterStatus other = (PrinterStatus) obj;
        return online == other.online && error == other.error && paperEnd == other.paperEnd
                && paperNearEnd == other.paperNearEnd;
    }

    @Override
    public int hashCode() {
        // Each flag takes its own bit, so the 16 combinations give distinct codes 0 to 15. For
        // example, online with paperEnd gives 1|4 = 5.
        return (online ? 1 : 0) | (error ? 2 : 0) | (paperEnd ? 4 : 0) | (paperNearEnd ? 8 : 0);
    }

    @Override
    public String toString() {
        return "PrinterStatus[online=" + online + ", error=" + error + ", paperEnd=" + paperEnd
                + ", paperNearEnd=" + paperNearEnd + "]";
    }
}
