/*
 * Frames, sends and retries single commands to a bill validator over a serial port, and returns
 * the device's reply. A frame is the sync byte 0xFC, a total-length byte, a command byte, optional
 * data and a two-byte CRC-16 stored low byte first. formMessage builds the frame and signCrc16
 * fills its CRC, while checkCrc16 validates replies with the same makeCrc16. sendCommand2 owns the
 * exchange: it writes the request, scans for the sync byte, reads the rest by the length byte,
 * checks CRC and status, acknowledges, and strips the framing. open must be called before sending,
 * because the constructor leaves the port closed.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Id003Connection {
    public static final byte CMD_POLL = 0x11;
    public static final byte CMD_RESET = 0x40;
    public static final byte CMD_ENABLE = (byte)0xC3;
    public static final byte CMD_DISABLE = (byte)0xC3;
    public static final byte CMD_STACK = 0x41;
    public static final byte CMD_RETURN = 0x43;
    public static final byte CMD_IDENTIFICATION = (byte)0x88;
    public static final byte CMD_BOOT = (byte)0x89;
    public static final byte CMD_ENABLEBILLTYPES = (byte)0xC0;
    public static final byte CMD_SECURE = (byte)0xC1;
    
    /**
     * Bound for the sync-byte hunt: the counter is checked right after each read and before that
     * byte is tested, so 20 bytes are examined and the 21st read fails the attempt.
     */
    private static final int MAX_LEN = 20;

    /**
     * Total tries per command; ioTimeout is applied to the port before every write, and
     * attemptPause is the sleep in milliseconds before the port is reopened after a failed try.
     */
    private int attempts = 5;
    private int ioTimeout = 4000;
    private int attemptPause = 300;
    
    
    private SerialPort port;
    
    private Logger log = Logger.getLogger("cashin");

    
    public Id003Connection(SerialPort port) {
        log.setAdditivity(false);
        if(port == null){
            throw new IllegalArgumentException("Порт нужен");
        }
        // The port is closed here so the connection always starts closed; open() reopens it and
        // turns flow control off.
        port.close();
        this.port = port;
    }

    public int getIoTimeout() {
        return ioTimeout;
    }

    public void setIoTimeout(int ioTimeout) {
        this.ioTimeout = ioTimeout;
    }

    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    public void close() {
        port.close();
    }
    
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public final byte [] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd, null);
    }
    
    public final byte[] sendCommand(byte cmd, byte [] data) throws IOException {
        try {
            return sendCommand2(cmd, data);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }
    
    /**
     * Unlike sendCommand, this lets WrongCommandException out, so callers can tell a refused
     * command (status 0x4B) from a transport failure; that exception leaves at once without
     * further attempts. Every IOException in a try (timeout, no sync byte, bad CRC, status 0x4A)
     * uses up one attempt, and after the last one an IOException carrying the last cause is
     * thrown.
     */
    public final byte[] sendCommand2(byte cmd, byte [] data) throws IOException, WrongCommandException {
        
        Exception lastEx = null;
        
        byte rdata [] = null;
        
        byte request [] = formMessage(cmd, data);
        
        for(int i = 0; i < attempts; i ++){
            
            try{
            
                log.debug("--------------------------------------------");
                log.debug(">> " + BU.toString(request));                
                // Stale bytes from an earlier exchange are discarded in both directions, so the
                // sync search only sees the reply to this request.
                port.flush(Flush.RxTx);
                port.setTimeout(ioTimeout);
                port.write(request);
                
                log.debug("<< ищем байт синхронизации");
                int k = 0;
                do{
                    rdata = port.read(1);
                    log.debug("<< " + BU.toString(rdata));
                    k++;
                    if(k > MAX_LEN){
                        throw new IOException("Стартовый байт не найден");
                    }
                }while(BU.c(rdata[0]) != 0xfc);

                byte sync = rdata[0];

                rdata = port.read(1);
                byte len = rdata[0];
                log.debug("<< длина ответа: " + BU.toString(rdata));
                // The length byte counts the whole frame including sync, length and CRC, so l-2
                // bytes remain; e.g. length 5 leaves three more bytes: the status and two CRC
                // bytes.
                int l = BU.c(len);
                rdata = port.read(l - 2);
                byte response [] = new byte[l];
                response[0] = sync;
                response[1] = len;

                System.arraycopy(rdata, 0, response, 2, l - 2);
                log.debug("<<: " + BU.toString(response));

                if(!checkCrc16(response)){
                    Thread.sleep(20);
                    throw new IOException("Контрольная сумма входящего пакета не совпала");
                }

                // 0x4A in the status position means the device found this request's CRC wrong; it
                // is retried like any I/O error.
                if(response[2] == 0x4A){
                    throw new IOException("Контрольная сумма исходящего пакета не совпала");
                }

                if(response[2] == 0x4B){
                    throw new WrongCommandException("Wrong cmd, request: " + BU.toString(request));
                }

                // A good reply is acknowledged with an empty 0x50 frame, five bytes: FC 05 50 and
                // the CRC.
                port.write(formMessage((byte)0x50, null));

                // Sync, length and the two CRC bytes are dropped, so the result starts with the
                // status byte; e.g. a 7-byte frame yields 3 bytes, the status and two data bytes.
                byte result[] = new byte[response.length - 4];

                for(int z = 0; z < response.length - 4; z++){
                    result[z] = response[z + 2];
                }

                log.debug("<|: " + BU.toString(result));

                return result;

            }catch(InterruptedException ex){
                Thread.currentThread().interrupt();
                port.close();
            }catch(IOException e){
                lastEx = e;
                log.error("Attemp " + i + " error " + e.getMessage());
                // The pause and reopen happen only between attempts; an error while reopening is
                // ignored and the next attempt proceeds anyway.
                if(i + 1 < attempts){
                    try{
                        Thread.sleep(attemptPause);
                        close();
                        open();
                    }catch(InterruptedException ex){
                        Thread.currentThread().interrupt();
                        break;
                    }catch(IOException e1){
                    }
                }
            }
            
        }
        
        throw new IOException("Невозможно послать пакет!", lastEx);
    }
    
    private byte [] formMessage(byte cmd, byte [] data){
        // Frame length is 5 fixed bytes (sync, length, command, two CRC) plus the data; it is held
        // in a byte, so the frame must stay within 127 bytes, i.e. at most 122 data bytes.
        byte dataLen = 5;
        
        if(data != null){
            dataLen += data.length;
        }
        
        byte request [] = new byte[dataLen];

        request [0] = (byte)0xfc;
        request [1] = dataLen;
        request [2] = cmd;
        if(data != null){
            System.arraycopy(data, 0, request, 3, data.length);
        }
        
        // The last two bytes are still zero here and are filled in by signCrc16.
        signCrc16(request);
        
        return request;
    }
    
    private void signCrc16(byte data []) {
        if(data.length < 2){
            return;
        }
        int crc = makeCrc16(data);

        // The CRC is stored low byte first, the same order checkCrc16 compares.
        data[data.length - 2] = (byte)(crc & 0xff);
        data[data.length - 1] = (byte)((crc >> 8) & 0xff);
    }

    private boolean checkCrc16(byte[] data)  {
        // Replies shorter than the minimum 5-byte frame are rejected without computing a CRC.
        if(data.length < 5){
            return false;
        }
        
        int crc = makeCrc16(data);

        byte crc1 = (byte)(crc & 0xff);
        byte crc2 = (byte)((crc >> 8) & 0xff);

        if(data[data.length - 2] == crc1 && data[data.length - 1] == crc2){
            return true;
        }
        return false;
    }

    /**
     * CRC-16 with initial value 0 over every byte except the final two (the CRC slot), shifted
     * least significant bit first with 0x8408, the bit-reversed form of the CCITT polynomial
     * 0x1021; arrays under 2 bytes give 0.
     */
    private int makeCrc16(byte[] data)  {
        int crc = 0;
        if(data.length < 2){
            return crc;
        }
        for(int i = 0; i < (data.length - 2); i++){
            crc = crc ^ (0xff & data[i]);
            for(int j = 0; j < 8; j++){
                if((crc & 0x01) > 0){
                    crc = crc >> 1;
                    crc = crc ^ (0x8408);
                }else{
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }
    
}
