/*
 * Holds one firmware block (a length, a three-part address and its data bytes) and turns it into
 * the byte request that the firmware writer sends for that block.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.LinkedList;
import java.util.List;

public class UpdateBlock  {
    private int len;
    private int hAdr;//старший байт адреса
    private int lAdr;//два младших байта адреса
    public UpdateBlock() {
    }

    /**
     * Формируем запрос на заливку прошивки
     * @return массив байт
     */
    public byte[] buildRequest() {
        // The request is 0x02, the two bytes of len + 12 (high byte first), the address from its
        // lowest byte upward, and then the data. For example, len 256, hAdr 0x01 and lAdr 0x2340
        // give 02 01 0C 40 23 01 followed by the bytes.
        byte[] req = new byte[data.size()+6];
        req[0] = 0x02;
        req[1] = getFirstByteLen();
        req[2] = getSecondByteLen();
        req[3] = getThirdByteAdr();
        req[4] = getSecondByteAdr();
        req[5] = getFirstByteAdr();
        for (int i = 0; i < data.size(); i++) {
            req[i + 6] = data.get(i).byteValue();
        }
        return req;
    }

    // данные (код прошивки)
    private LinkedList<Byte> data = new LinkedList<Byte>();

    public byte getFirstByteLen(){
        return (byte) (((len+12)>>8)&0x00FF);
    }

    public byte getSecondByteLen(){
        return (byte) (len+12&0x00FF);
    }

    public byte getFirstByteAdr(){
        return (byte) (hAdr&0x00FF);
    }
    
    public byte getSecondByteAdr(){
        return (byte) ((lAdr>>8)&0x00FF);
    }

    public byte getThirdByteAdr(){
        return (byte) (lAdr&0x00FF);
    }
    /**
     *
     * @param code строка, которую нужно распарсить по два символа и преобразовать в байты
     */
     public void addData(String code) {
        // Each pair of hex characters becomes one byte, so "FF10" adds -1 and 16. An odd length
        // makes the last substring throw, after the earlier bytes have already been added.
        for (int i = 0; i < code.length(); i += 2) {
            Byte b = (byte) Integer.parseInt(code.substring(i, i + 2), 16);
            data.add(b);
        }
    }   

    public void setLen(int len) {
        this.len = len;
    }

    public void sethAdr(int hAdr) {
        this.hAdr = hAdr;
    }

    public void setlAdr(int lAdr) {
        this.lAdr = lAdr;
    }

    /**
     * Returns the block's own list, so changes made through it alter later requests.
     */
    public List<Byte> getData() {
        return data;
    }
}
