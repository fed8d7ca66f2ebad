/*
 * Immutable holder of one fiscal document's data, all set once in the constructor. It holds the
 * device identity, tax number, site, issue date, document and shift numbers, hash, QR barcode text
 * and full document number. It is Serializable with a fixed serialVersionUID, so a stored copy can
 * be read back as long as the fields stay compatible.
 */
package ru.torteza.fs.client.model.payment;

import java.io.Serializable;
import java.util.Date;

/**
 * Фискальные данные документа, напечатанные в чеке: касса, ФН, ИНН, сайт ФНС, дата, номера
 * документа и смены, фискальный признак и строка для QR-кода. Последний документ хранится на
 * диске, поэтому сериализуемый.
 */
public class FiscalData implements Serializable {

    /**
     * Changing this value or the set of fields can make documents saved earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String deviceType;
    private final String deviceFactoryNumber;
    private final String deviceRegNumber;
    private final String deviceFsNum;
    private final String taxNum;
    private final String site;
    private final Date date;
    private final int docNum;
    private final int docShift;
    private final String docHash;
    private final String barcode;
    /**
     * Kept apart from docNum; the constructor stores both as given and enforces no link between
     * them.
     */
    private final int docNumFull;

    public FiscalData(String deviceType, String deviceFactoryNumber, String deviceRegNumber, String deviceFsNum,
                      String taxNum, String site, Date date, int docNum, int docShift, String docHash, String barcode,
                      int docNumFull) {
        this.deviceType = deviceType;
        this.deviceFactoryNumber = deviceFactoryNumber;
        this.deviceRegNumber = deviceRegNumber;
        this.deviceFsNum = deviceFsNum;
        this.taxNum = taxNum;
        this.site = site;
        this.date = date;
        this.docNum = docNum;
        this.docShift = docShift;
        this.docHash = docHash;
        this.barcode = barcode;
        this.docNumFull = docNumFull;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceFactoryNumber() {
        return deviceFactoryNumber;
    }

    public String getDeviceRegNumber() {
        return deviceRegNumber;
    }

    public String getDeviceFsNum() {
        return deviceFsNum;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public String getSite() {
        return site;
    }

    public Date getDate() {
        return date;
    }

    public int getDocNum() {
        return docNum;
    }

    public int getDocShift() {
        return docShift;
    }

    public String getDocHash() {
        return docHash;
    }

    public String getBarcode() {
        return barcode;
    }

    public int getDocNumFull() {
        return docNumFull;
    }

    @Override
    public String toString() {
        // Lists only the registration and storage numbers, the date, the document and shift
        // numbers and the hash. Device type, factory number, tax number, site, barcode text and
        // the full document number are left out.
        return "FiscalData{deviceRegNumber='" + deviceRegNumber + "', deviceFsNum='" + deviceFsNum + "', date=" + date
                + ", docNum=" + docNum + ", docShift=" + docShift + ", docHash='" + docHash + "'}";
    }
}
