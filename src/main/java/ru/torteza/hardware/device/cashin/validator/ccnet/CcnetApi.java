/*
 * Drives a bill validator over a serial port through a shared CcnetConnection, turning device
 * replies into bill tables, statuses and identification data. look probes the port with short
 * timeouts and a reset, and open/close wrap the connection around later commands. The update-mode
 * methods reuse a single command code with sub-command bytes and skip the host acknowledgement.
 * isDownloadMode relies on the normal-mode command being rejected to detect update mode.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ArrayUtils;

/**
 * Класс-api протокола взаимодействия с валидатором по протоколу Ccnet.
 */
public class CcnetApi implements ValidatorApi {

    /**
     * Keyed by the preferred flag: true holds 9600 baud 8N1 and false holds 19200 baud 8N1; look
     * tries only the array for the flag it is given.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private SerialPort port;
    private CcnetConnection conn;

    public CcnetApi(SerialPort serialPort) {
        if (serialPort == null)
            throw new IllegalArgumentException("Needs SerialPort");
        this.port = serialPort;
        conn = new CcnetConnection(serialPort);
        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});
        serialParams.put(false, new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)});
    }

    @Override
    public final SerialParams[] getAvailableParameters() {
        // Preferred parameters come first, then the others.
        return ArrayUtils.arrayMerge(
                new SerialParams[][]{serialParams.get(true), serialParams.get(false)});
    }

    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {
        SerialParams[] paramss = serialParams.get(preferred);
        for (SerialParams params : paramss) {
            try {
                port.putParams(params);
                // These settings stay on the shared connection after look returns, so later
                // commands also get one attempt, a 500 ms retry cap and a 750 ms I/O timeout
                // unless they are set again.
                conn.setAttempts(1);
                conn.setAttemptsTimeout(500);
                conn.setIoTimeout(750);
                conn.open();
                reset();
            } catch (Exception e) {
                // Any ordinary failure, such as a timeout or bad checksum, moves on to the next
                // parameter set; finally still closes the connection first.
                continue;
            } catch (Throwable e) {
                throw e;
            } finally {
                conn.close();
            }
            // Reached only when reset succeeded, after the port was closed again by finally.
            return null;
        }
        // No parameter set got a valid reply to reset.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Ccnet;
    }

    @Override
    public final void open() throws IOException {
        if (getAvailableParameters().length == 1)
            port.putParams(getAvailableParameters()[0]);
        conn.open();
    }

    @Override
    public final void close() {
        conn.close();
    }

    /**
     * Cброс с возвратом любого носителя из стэкового отсека в блок
     * возврата.
     */
    public final void reset() throws IOException {
        // Sent with acknowledgement on, so the connection writes an ACK frame after a valid reply.
        conn.sendCommand(CcnetConnection.CMD_RESET);
    }

    public final BillType[] billTable() throws IOException {
        byte[] data = conn.sendCommand(CcnetConnection.CMD_BILLTABLE);
        // The table is 24 records of 5 bytes each.
        if (data.length != 120) {
            throw new IOException("Data size must have 120 byte length");
        }
        LinkedList<BillType> table = new LinkedList<BillType>();
        for (int i = 0; i < 24; i++) {
            // Byte 0 is the mantissa and byte 4 the power of ten; for example 0x01 with exponent
            // 0x03 gives 1 × 1000 = 1000. Bytes are signed, so a mantissa above 127 gives a
            // negative nominal and is skipped like an empty slot.
            int nominal = data[i * 5] * (int) (Math.pow(10, (int) data[(i * 5) + 4]));
            if (nominal > 0) {
                // Bytes 1–3 are read as single characters, such as 'U','A','H' giving "UAH".
                String currency = "" + (char) data[i * 5 + 1] + (char) data[i * 5 + 2] + (char) data[i * 5 + 3];
                table.add(new BillType(i, currency, nominal));
            }
        }
        return table.toArray(new BillType[table.size()]);
    }

    /**
     * Опрос статуса устройства
     */
    public final CcnetStatus poll() throws IOException {
        byte[] data = conn.sendCommand(CcnetConnection.CMD_POLL);

        CcnetStatus result = new CcnetStatus();
        // Status and sub-status are read unsigned (0–255); a shorter reply leaves the missing
        // fields unset.
        if (data.length >= 1)
            result.setStatus(data[0] & 0xFF);
        if (data.length >= 2)
            result.setSubStatus(data[1] & 0xFF);
        return result;
    }

    /**
     * Разрешение приема всех купюр
     */
    public final void enable() throws IOException {
        // Six 0xFF bytes allow every bill type.
        byte mask = (byte) 0xFF;
        byte[] data = new byte[]{mask, mask, mask, mask, mask, mask};
        // CMD_ENABLE and CMD_DISABLE share code 0x34, so only this payload tells the device which
        // one is meant.
        conn.sendCommand(CcnetConnection.CMD_ENABLE, data);
    }

    /**
     * Запрет приема всех купюр
     */
    public final void disable() throws IOException {
        byte mask = (byte) 0x00;
        byte[] data = new byte[]{mask, mask, mask, mask, mask, mask};
        conn.sendCommand(CcnetConnection.CMD_DISABLE, data);
    }

    /**
     * Транспортировать купюру из блока хранения в стэк
     */
    public final void stackCash() throws IOException {
        conn.sendCommand(CcnetConnection.CMD_STACK);
    }

    /**
     * Транспортировать купюру из стэка в блок возврата
     */
    public final void returnCash() throws IOException {
        conn.sendCommand(CcnetConnection.CMD_RETURN);
    }

    /**
     * Считать данные о купюроприемнике
     */
    public final CcnetInfo identification() throws IOException {
        byte[] data = conn.sendCommand(CcnetConnection.CMD_IDENTIFICATION);
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // The last 7 reply bytes are left out; the first 15 of the rest form the part number and
        // the remainder the serial number. Characters that BU.isStringChar rejects become spaces,
        // and a reply of 7 bytes or fewer yields empty strings.
        for (int i = 0; i < data.length - 7; i++) {
            char symbol = (char) data[i];

            if (i < 15) {
                sb1.append(BU.isStringChar(symbol) ? symbol : ' ');
            } else {
                sb2.append(BU.isStringChar(symbol) ? symbol : ' ');
            }
        }
        final String pn = sb1.toString().trim();
        String model;
        String firmware;
        // Splits at the first dash: "AB-12" gives model "AB" and firmware "12"; without a dash
        // both take the whole part number.
        if (pn.contains("-")) {
            int pos = pn.indexOf('-');
            model = pn.substring(0, pos);
            firmware = pn.substring(pos + 1);
        } else
            firmware = model = pn;

        return new CcnetInfo(model, firmware, pn, sb2.toString().trim());
    }

    @Override
    public void test() throws IOException {
        // A successful reset serves as the health check.
        reset();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        CcnetInfo info = identification();
        return new ValidatorInfo(info.getPartNumber());
    }

    /**
     * Вход в режим обслуживания
     *
     * @return True если успешно, False если нет.
     * @throws IOException ...
     */
    public boolean updateStart() throws IOException {
        // Update-mode exchanges pass false so no ACK frame follows the reply; a first reply byte
        // of 0 means the device entered service mode.
        byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, null, false);
        if (data != null && data[0] == 0)
            return true;
        else
            return false;
    }

    /**
     * Получение статуса состояния устройства
     *
     * @return 0 - состояние не изменилось 1 - успешно принят блок обновления 2 - неверная
     * контрольная сумма Xmodem блока 3 - сбой программирования устройства 4 -
     * неверное состояние установки
     * @throws IOException ...
     */
    public int getUpdateStatus() throws IOException {
        // Sub-command byte 0 asks for the update status; the byte is returned signed.
        byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{0}, false);
        return data[0];
    }

    /**
     * Определение размера блока обновления для устройства
     *
     * @return размер блока
     * @throws IOException ...
     */
    public byte getBlockSize() throws IOException {
        // Sub-command byte 1 asks for the block size.
        byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{1}, false);
        return data[0];
    }

    /**
     * Обновление устройства
     *
     * @param block блок данных обновления, получаемый из BIN файла с
     *              обновлениями
     * @return 0 - все ок, 2 - неправильная контрл. сумма, 3 - ошибка прошивки
     * @throws IOException ...
     */
    public int writeUpdating(byte[] block) throws IOException {
        // A block of 64 bytes or more is framed with length byte 0 by CcnetConnection.formMessage;
        // the first reply byte is returned unsigned.
        byte[] respose = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, block, false);
        return respose[0] & 0xFF;
    }

    /**
     * Выход из режима установки
     */
    public int updateEnd() throws IOException {
        // Sub-command byte 3 leaves update mode.
        byte[] data = conn.sendCommand(CcnetConnection.CMD_UPDATE_MODE, new byte[]{3}, false);
        return data[0] & 0xFF;
    }

    /**
     * Определение режима работы устройства
     *
     * @return True если устройство в режиме обновления
     * @throws IOException при ошибке обмена с устройством
     */
    public boolean isDownloadMode() throws IOException {
        try {
            // sendCommandEx is used so that a rejection arrives as WrongCommandException rather
            // than being wrapped in IOException; a normal reply means normal mode.
            conn.sendCommandEx(CcnetConnection.CMD_STATUS, null, true);
            return false;
        } catch (WrongCommandException ex) {
            // The status command was rejected, so a non-zero block size answer is taken as update
            // mode; I/O errors propagate.
            return getBlockSize() != 0;
        }
    }

}
