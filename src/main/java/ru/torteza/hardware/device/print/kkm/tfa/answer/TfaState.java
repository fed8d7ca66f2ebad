/*
 * Snapshot of the device's status: a serial number, the current time, a critical-error flag and a
 * printer status code. The PRN_ST_ constants name the printer codes, and three helper methods
 * derive yes-or-no answers from printerStatus. equals and hashCode both use only the serial, the
 * error flag and the printer status and leave date out, so two snapshots taken at different times
 * with the same state compare equal and hash alike.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

import java.util.Date;
import java.util.Objects;

public class TfaState {
    /*код ошибки TFA*/
    public static final int TFA_ST_OK = 0;
    /*UnivPrintCodeError*/
    public static final int PRN_ST_OK = 0x00;
    public static final int PRN_ST_NOT_CONNECTED = 0x01;
    public static final int PRN_ST_PAPER_END = 0x02;
    public static final int PRN_ST_PAPER_JAM = 0x03;
    public static final int PRN_ST_COVER_OPEN = 0x05;
    public static final int PRN_ST_CUTTER_ERR = 0x06;
    public static final int PRN_ST_APP_ERR = 0x07;

    /*
Serial string Серийный номер ККТ
CurrentTime datetime Текущее время
ErrorStatus unsigned char Код ошибки стандартной функции
KktPrinter.Error uchar Код ошибки принтера.
     */
    private String factoryNamber;
    private Date date;
    private boolean criticalError;
    private int printerStatus;

    public String getFactoryNamber() {
        return factoryNamber;
    }

    public void setFactoryNamber(String factoryNamber) {
        this.factoryNamber = factoryNamber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isCriticalError() {
        return criticalError;
    }

    public void setCriticalError(boolean criticalError) {
        this.criticalError = criticalError;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public void setPrinterStatus(int printerStatus) {
        this.printerStatus = printerStatus;
    }

    /**
     * True for every code except PRN_ST_NOT_CONNECTED, including error codes such as
     * PRN_ST_PAPER_END.
     */
    public boolean isPrinterConnected() {
        return printerStatus != PRN_ST_NOT_CONNECTED;
    }

    /**
     * True for any nonzero code, so a disconnected printer (0x01) and codes with no constant here
     * also count as errors.
     */
    public boolean isPrinterError() {
        return printerStatus != PRN_ST_OK;
    }

    public boolean isPaperEnd() {
        return printerStatus == PRN_ST_PAPER_END;
    }

    @Override
    public String toString() {
        // The critical-error flag is printed under the label status.
        return "TfaState{" +
                "factoryNamber=" + factoryNamber +
                ", date=" + date +
                ", status=" + criticalError +
                ", printerStatus=" + printerStatus +
                '}';
    }

    @Override
    public int hashCode() {
        // Multiplies by 29 per field so the order of fields matters: a null serial, no critical
        // error and printer status 2 give 29*3=87, then 29*87=2523, then 29*2523+2=73169.
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.factoryNamber);
        hash = 29 * hash + (this.criticalError ? 1 : 0);
        hash = 29 * hash + this.printerStatus;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TfaState other = (TfaState) obj;
        if (this.criticalError != other.criticalError) {
            return false;
        }
        if (this.printerStatus != other.printerStatus) {
            return false;
        }
        return Objects.equals(this.factoryNamber, other.factoryNamber);
    }
}
