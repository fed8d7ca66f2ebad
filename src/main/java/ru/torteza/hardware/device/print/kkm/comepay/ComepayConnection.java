/*
 * Frames commands for a fiscal register over a serial port and reads back the replies, retrying on
 * failure. sendCommand builds the request with formMessage, writes it, scans for an STX or NAK
 * byte, reads the length-prefixed reply, checks its XOR checksum with getCrc and its command echo,
 * and returns the payload. On an IOException it waits a random time, reopens the port and tries
 * again, up to attemptCount times. The method is synchronized, so only one exchange uses the
 * shared port at a time.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class ComepayConnection {
    private static final byte STX=0x02;
    private static final byte NAK=0x15;
    private SerialPort port;
    private Logger log;
    /**
     * With zero or a negative count the retry loop never runs, and sendCommand throws at once with
     * no cause.
     */
    private int attemptCount=3;

    public ComepayConnection(SerialPort port) {
        if(port==null){throw new NullPointerException("SerialPort");}
        this.port=port;
        log=Logger.getLogger("print");
        log.setAdditivity(false);
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    /**
     * A null timeout means 1000 is passed to the port. A null password or null data adds no bytes
     * to the frame.
     */
    public synchronized byte[] sendCommand(int cmd, Integer password, byte[] data, Integer timeout) throws IOException {
        Exception last = null;
        byte[] request = formMessage(cmd, password, data);
        port.setTimeout(timeout == null ? 1000 : timeout);
        for (int i = 0; i < attemptCount; i++) {
            log.debug(">>" + ByteUtils.toString(request));
            try {
                // Clears both directions so that bytes left over from an earlier failed exchange
                // are not read as this reply.
                port.flush(Flush.RxTx);
                port.write(request);
                // Any byte other than STX or NAK is skipped, for at most 100 reads before giving
                // up on this attempt.
                for(int j=0;j<100;j++){
                    int bt=port.readByte();
                    if(bt==NAK){throw new IOException("NAK received");}
                    if(bt==STX){
                        log.debug("STX found");
                        // The length counts the command byte and the payload. The extra byte read
                        // below is the checksum.
                        int len=port.readByte();
                        log.debug("len="+len);
                        byte[] other=port.read(len+1);
                        log.debug("<<" + ByteUtils.toString(other));
                        // The whole frame is rebuilt so that getCrc can skip index 0 and the last
                        // byte, just as it does when sending.
                        byte[] full=new byte[other.length+2];
                        full[0]=STX;
                        full[1]=(byte)len;
                        System.arraycopy(other,0,full,2,other.length);
                        byte crc=getCrc(full);
                        if(crc!=full[full.length-1]){
                            log.debug(Integer.toHexString(crc&0xff)+"  != "+Integer.toHexString(full[full.length-1]&0xff));
                            throw new IOException("CRC not correct");
                        }
                       // Byte 2 of the reply must echo the command code that was sent.
                       if((full[2]&0xff)!=cmd){
                            throw new IOException("Received answer from other command");
                        }
                        if(full.length<5){
                            throw new IOException("Answer too short");
                        }
                        // Drops STX, the length, the command and the checksum. For example, len=3
                        // gives a 6-byte frame, so the 2 bytes at indexes 3 and 4 are returned.
                        byte[] res=new byte[full.length-4];
                        System.arraycopy(full,3,res,0,full.length-4);
                        log.debug("!<" + ByteUtils.toString(res));
                        return res;
                    }
                }
                throw new IOException("STX not found");
            } catch (IOException ex) {
                last=ex;
                log.error(ex, ex);
            }
            // The pause and reopen also happen after the last failed attempt, before the final
            // exception.
            ThreadUtil.sleep(new Random().nextInt(1000));
            port.close();
            port.open();
        }
        throw new IOException("Answer not received for " + attemptCount + " attempts", last);
    }

    // Frame: STX, length, command, optional little-endian password, data, CRC
    private byte[] formMessage(int cmd, Integer password, byte[] data) {
        // STX, length, command and checksum take 4 bytes. For example, a password plus 2 data
        // bytes gives 10 bytes, with a length byte of 7 (command 1 + password 4 + data 2).
        byte[] res = new byte[4 + (password == null ? 0 : 4) + (data == null ? 0 : data.length)];
        res[0]=STX;
        res[1]=(byte)(res.length-3);
        res[2]=(byte)cmd;
        if(password!=null){
            byte[] pwd=new byte[4];
            // Example: a password of 30 is written as 1E 00 00 00.
            pwd[0]=(byte)(password&0xff);
            pwd[1]=(byte)((password>>8)&0xff);
            pwd[2]=(byte)((password>>16)&0xff);
            pwd[3]=(byte)((password>>24)&0xff);
            System.arraycopy(pwd,0,res,3,pwd.length);
        }
        if(data!=null){
            System.arraycopy(data,0,res,3+(password==null?0:4),data.length);
        }
        // This must be the last step, because the checksum covers every byte already placed. The
        // empty last slot is excluded from the sum anyway.
        res[res.length-1]=getCrc(res);

        return res;
    }

    // XOR of all bytes between STX and the trailing CRC byte
    private byte getCrc(byte[] data){
        byte res=0;
        // Example: a length byte of 01 and a command byte of 10 give a checksum of 11.
        for(int i=1;i<data.length-1;i++){
            res=(byte)((res^data[i])&0xff);
        }
        return res;
    }
}
