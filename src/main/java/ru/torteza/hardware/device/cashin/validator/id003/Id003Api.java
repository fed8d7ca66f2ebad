/*
 * Maps validator operations onto single command exchanges of an Id003Connection over one
 * SerialPort and decodes the reply bytes. Two serial parameter sets are kept, keyed by the
 * preferred flag: 9600 for true, 19200 for false. look() probes a set by opening, resetting and
 * closing the connection itself. Driver instead calls open() once and then issues poll, reset and
 * the other commands on the open connection.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ArrayUtils;

public class Id003Api implements ValidatorApi {
    /**
     * Key true holds the preferred settings and false the alternative; each value is an array so
     * look() can try several entries in order.
     */
    private Map<Boolean,SerialParams[]> serialParams;
    private Id003Connection id003Connection;    
    private SerialPort serialPort;
    
    public Id003Api(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = serialPort;
        id003Connection = new Id003Connection(serialPort);
        serialParams = new HashMap<Boolean,SerialParams[]>();
        serialParams.put(Boolean.TRUE, new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)});
        serialParams.put(Boolean.FALSE, new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even)});
    }

    public SerialPort getPort() {
        return serialPort;
    }

    @Override
    public final SerialParams[] getAvailableParameters() {
        // Preferred entries come first in the merged array, followed by the alternative ones.
        return ArrayUtils.arrayMerge(new SerialParams[][]{serialParams.get(true),serialParams.get(false)});
    }

    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Probing uses one attempt per exchange and the shown timeout.
        id003Connection.setAttempts(1);
        id003Connection.setIoTimeout(750);
        for (SerialParams params: serialParams.get(preferred)) {
            try {
                serialPort.putParams(params);
                id003Connection.open();
                // A successful reset is the only test for a device; any exception moves on to the
                // next parameter set, and finally closes the connection either way.
                reset();
                return null;
            } catch (Exception ex) {                
            } finally {
                id003Connection.close();
            }            
        }
        // Reached only when every parameter set in the chosen group failed.
        throw new NoSuchDeviceException("Устройство на порте "+serialPort.getName()+" не является "+getDeviceType());
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Id003;
    }    

    @Override
    public final void open() throws IOException {
        id003Connection.open();
    }

    @Override
    public final void close() {
        id003Connection.close();
    }
    
    /**
     * Byte 0 is the status and byte 1 the sub-status, masked to 0..255, so a signed byte -109
     * becomes 147. Shorter replies leave the missing fields unset.
     */
    public final Id003Status poll() throws IOException {
        byte[] data = id003Connection.sendCommand(Id003Connection.CMD_POLL);
        Id003Status result = new Id003Status();
        if (data.length >= 1) {
            result.setStatus(data[0]&0xff);
        }
        if (data.length >= 2) {
            result.setSubStatus(data[1]&0xff);
        }
        return result;
    }
    
    public final void reset() throws IOException {
        // Only a single-byte 0x50 reply counts as success; an empty, longer or different reply
        // throws IOException.
        byte[] res = id003Connection.sendCommand(Id003Connection.CMD_RESET);
        // 0x50 - ACK
        if (res.length == 1 && res[0] == 0x50) {
            return;
        }
        throw new IOException("Wrong answer format");
    }
    
    /**
     * Non-printable bytes become '?', and the text is split at spaces not followed by V or v. Only
     * exactly four parts are parsed; otherwise an empty Id003Info is returned. For example,
     * "X(ABC)-M-S IF V1.2 BLD Z" gives country "ABC", model "M", stacker "S", interface "IF",
     * version "1.2" and build "BLD".
     */
    public final Id003Info identification() throws IOException {
        byte[] data = id003Connection.sendCommand(Id003Connection.CMD_IDENTIFICATION);
        String text = "";
        for (int i=0; i<data.length; i++) {
            char c = (char) data[i];
            text += BU.isStringChar(c) ? c : '?';
        }
        Id003Info info = new Id003Info();
        String[] s = text.split(" (?![Vv])");
        if (s.length == 4) {
            Pattern  pattern = Pattern.compile(".*\\((.*{3})\\)-?(.*)");
            Matcher m = pattern.matcher(s[0]);
            if (m.find()) {
                info.setCountry(m.group(1));
                String s2[] = m.group(2).split("-");
                if (s2.length == 2) {
                    info.setModelNo(s2[0]);
                    info.setStackerType(s2[1]);
                } else {
                    info.setModelNo(s2[0]);
                }
            }
            String s3[]= s[1].split(" ?(v|V)");
            if (s3.length == 2) {
                info.setInterfaceType(s3[0]);
                info.setSoftwareVersion(s3[1]);
            }
            info.setSoftwareBuild(s[2]);        
        }
        return info;
    }

    /**
     * Starts at index 1, so the first reply byte is not part of the returned text.
     */
    public final String getBootVersion() throws IOException {
        byte[] data = id003Connection.sendCommand(Id003Connection.CMD_BOOT);
        String text = "";
        for (int i=1; i<data.length; i++) {
            char c = (char) data[i];
            text += ByteUtils.isStringChar(c) ? c : '?';
        }
        return text;        
    }
    
    /**
     * Sends a one-byte argument of 1; enable() sends the same kind of argument with 0.
     */
    public final void disable() throws IOException {
        byte mask = 1;        
        id003Connection.sendCommand(Id003Connection.CMD_DISABLE, new byte[]{mask});
    }
    
    public final void enable() throws IOException {        
        byte mask = 0;        
        id003Connection.sendCommand(Id003Connection.CMD_ENABLE, new byte[]{mask});
    }
    
    public final void returnCash() throws IOException {
        id003Connection.sendCommand(Id003Connection.CMD_RETURN);
    }
    
    public final void stackCash() throws IOException {
        id003Connection.sendCommand(Id003Connection.CMD_STACK);
    }
    
    /**
     * Both this and secure() send a two-byte zero argument; Driver calls them only after init
     * leads to unit disable.
     */
    public final void enableBillTypes() throws IOException {
        byte[] data = new byte[] {0,0};
        id003Connection.sendCommand(Id003Connection.CMD_ENABLEBILLTYPES, data);
    }

    public final void secure() throws IOException {
        byte[] data = new byte[] {0,0};
        id003Connection.sendCommand(Id003Connection.CMD_SECURE, data);
    }

    @Override
    public void test() throws IOException {
        reset();
    }
    
    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        Id003Info info = identification();
        return new ValidatorInfo(info.getSoftwareVersion()+" "+info.getSoftwareBuild());
    }
    
    /**
     * Returns the third reply byte; a device that answers with WrongCommandException yields 0
     * instead of an error.
     */
    public final byte getActiveCountry() throws IOException {
        try {
            byte[] res = id003Connection.sendCommand2((byte) 0x8B, new byte[]{1});
            return res[2];
        } catch (WrongCommandException ex) {
            return 0;
        }
    }

    public final byte[] getSupportCountries() throws IOException {
        try {
            // Everything after the first two reply bytes is returned, e.g. a 5-byte reply gives 3
            // entries; a rejected command gives an empty array.
            byte[] res = id003Connection.sendCommand2((byte) 0x8B, new byte[]{2});
            byte[] countries = new byte[res.length - 2];
            System.arraycopy(res, 2, countries, 0, countries.length);
            return countries;
        } catch (WrongCommandException ex) {
            return new byte[0];
        }
    }
}
