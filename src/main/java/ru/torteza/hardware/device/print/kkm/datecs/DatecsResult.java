/*
 * Holds one device reply as a data byte array and a status byte array, with a boolean accessor for
 * each status flag. DatecsKkm reads these flags to detect errors, open documents, paper state and
 * the cut setting. Each accessor tests one bit of one of status bytes 0 to 5. Status must
 * therefore be set and hold at least six bytes before any accessor is called.
 */
package ru.torteza.hardware.device.print.kkm.datecs;

import ru.torteza.hardware.utils.ByteUtils;

public class DatecsResult {
    /**
     * Both arrays are kept as passed, not copied; the no-argument constructor leaves them null
     * until the setters are called.
     */
    private byte[] data,status;

    public DatecsResult() {
    }

    public DatecsResult(byte[] data, byte[] status) {
        this.data = data;
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getStatus() {
        return status;
    }

    public void setStatus(byte[] status) {
        this.status = status;
    }

    /**
     * Example: status[0] = 0x24 has bit 5 (0x20) and bit 2 (0x04) set, so this method and
     * isClockNeedSetting both return true, which is the case openCheck retries after setting the
     * clock. Masks reach bit 6 at most, so the sign-extended int stays non-negative and "> 0"
     * holds for a set bit.
     */
    public boolean isGeneralError(){
        return (status[0] & 1 << 5) > 0;
    }
    public boolean isFailurePrinter(){
        return (status[0] & 1 << 4) > 0;
    }
    public boolean isClockNeedSetting(){
        return (status[0] & 1 << 2) > 0;
    }
    public boolean isCommandCodeInvalid(){
        return (status[0] & 1 << 1) > 0;
    }
    public boolean isSyntaxError(){
        return (status[0] & 1) > 0;
    }

    public boolean isElectronicJournalPrinted(){
        return (status[1] & 1 << 6) > 0;
    }
    public boolean isPrinterCoverOpen(){
        return (status[1] & 1 << 5) > 0;
    }
    public boolean isRamFailure(){
        return (status[1] & 1 << 4) > 0; // after switch ON
    }
    public boolean isBatteryLow(){
        return (status[1] & 1 << 3) > 0; // rtc in reset state
    }
    public boolean isOperationalMemoryCleared(){
        return (status[1] & 1 << 2) > 0;
    }
    public boolean isCommandCannotPerformed(){
        return (status[1] & 1 << 1) > 0; // in the current fiscal mode
    }
    public boolean isSumsOverflow(){
        return (status[1] & 1) > 0; // some of the fields for sums overflow
    }

    public boolean isElectronicJournalNotEmpty(){
        return (status[2] & 1 << 6) > 0;
    }
    /**
     * This and isFiscalReceiptOpened are read before each print to end a document left open.
     */
    public boolean isNonFiscalReceiptOpened(){
        return (status[2] & 1 << 5) > 0;
    }
    public boolean isElectronicJournalNearEnd(){
        return (status[2] & 1 << 4) > 0;    // 90% full
    }
    public boolean isFiscalReceiptOpened(){
        return (status[2] & 1 << 3) > 0;
    }
    public boolean isElectronicJournalEnd(){
        return (status[2] & 1 << 2) > 0; // 95% full
    }
    public boolean isPaperNearEnd(){
        return (status[2] & 1 << 1) > 0;
    }
    public boolean isPaperEnd(){
        return (status[2] & 1) > 0;
    }



    public boolean isSwUseCyrillic(){
        return (status[3] & 1 << 3) > 0; // 1251 code table display used
    }
    public boolean isRequiredInvoiceInformationFormatingCommand(){
        return (status[3] & 1 << 1) > 0; // not required
    }
    /**
     * Read from the openText reply; when this bit is clear, DatecsKkm sends an explicit cut.
     */
    public boolean isPermitsAutomaticPaperCut(){
        return (status[3] & 1) > 0;
    }

    /**
     * A summary bit, which getStatus counts as an error.
     */
    public boolean isFiscalError(){
        return (status[4] & 1 << 5) > 0;
    }
    public boolean isFiscalMemoryFull(){
        return (status[4] & 1 << 4) > 0;
    }
    public boolean isFiscalSerialSet(){
        return (status[4] & 1 << 2) > 0;
    }
    public boolean isVatRegistrationNumberSet(){
        return (status[4] & 1 << 1) > 0;
    }
    public boolean isFiscalMemoryError(){
        return (status[4] & 1) > 0;
    }

    /**
     * getStatus reports an error when this bit is clear, not when it is set.
     */
    public boolean isTaxEnter(){
        return (status[5] & 1 << 4) > 0;
    }
    public boolean isFiscalMode(){
        return (status[5] & 1 << 3) > 0;
    }
    public boolean isLastFiscalClosureNotOk(){
        return (status[5] & 1 << 2) > 0;
    }
    public boolean isFiscalMemoryFormatted(){
        return (status[5] & 1 << 1) > 0;
    }
    public boolean isFiscalMemoryReadOnly(){
        return (status[5] & 1) > 0;
    }

    /**
     * Its text is part of the exception message that notifyError builds.
     */
    @Override
    public String toString() {
        return "IOData[" +
                "data=" + ByteUtils.toString(data) +
                ",status=" + ByteUtils.toString(status) +
                ']';
    }
}
