/*
 * Drives a bill acceptor over a serial port by writing one-byte commands and reading one-byte
 * replies, each reply wrapped in an IctStatus. All methods share the port given to the
 * constructor. open() must come before any command, while look() opens and closes the port itself.
 * poll() sends and reads in one call, whereas pollRequest() and getStatus() split the same
 * exchange so the reply can be collected later.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Основной драйвер купюроприёмника ICT-004
 */
public class Ict004Api implements ValidatorApi {
	/**
	 * The only serial setting offered, 9600 baud, eight data bits, one stop bit, even parity;
	 * getAvailableParameters hands out this same array, so callers share it.
	 */
	private SerialParams[] serialParams;
    private SerialPort serialPort;
    private Logger log;
    
    public Ict004Api(SerialPort serialPort) {
        // Every other method dereferences the port without a check, so a null port is refused up
        // front.
        if (serialPort == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        
        this.serialPort = serialPort;
        this.serialParams = new SerialParams[]{new SerialParams(9600, DataBits.Eight,
                StopBits.One, Parity.Even)};
        // Most sent and received bytes are logged at debug level to the cashin logger.
        this.log = Logger.getLogger("cashin");
    }

    @Override
    public final SerialParams[] getAvailableParameters() {
        return serialParams;
    }
    
    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // With preferred false nothing is probed and control goes straight to the exception below.
        if (preferred) {
            for (SerialParams params : getAvailableParameters()) {
                try {
                    // Each parameter set is applied before opening; any exception in these steps,
                    // such as a read timeout, moves on to the next set, and the finally block
                    // closes the port in every case, including after a match.
                    serialPort.putParams(params);
                    open();
                    IctStatus st;
                    // Выключить приём, если включён
                    disable();
                    // Проверить, что приём выключился
                    st = poll();
                    // A reply byte of 94 after disable counts as a match and makes the method
                    // return null; any other byte tries the next parameter set.
                    if(st.getStatus() == 94)
                        return null;                    
                } catch (Exception e) {            	
                } finally {                   	
                    close();
                }
            }
        }
        // Reached when no parameter set matched or probing was not requested.
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName()
                + " не является " + getDeviceType());
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Ict004;
    }

    @Override
    public final void open() throws IOException {
        serialPort.open();
        // Flow control and DTR are set after every open, so they hold each time the port is
        // reopened.
        serialPort.setFlow(Flow.None);
        serialPort.setDTR(true);
    }

    @Override
    public final void close() {
        serialPort.close();
    }
    
    public final IctStatus poll() throws IOException {
        int res;
        // Both buffers are cleared first, so the byte read next answers this poll and not an
        // earlier command; its status gets 0 as the second value.
        serialPort.flush(Flush.RxTx);
        serialPort.setTimeout(1000);
        
        log.debug(">>0x0c");
        serialPort.write((byte)0x0c);
        res = serialPort.readByte();
        log.debug(String.format("<< %02x", res));
        
        return new IctStatus(res, 0);
    }
    
    /**
     * Sends the poll byte without flushing or reading; the reply is picked up by a later getStatus
     * call.
     */
    public final void pollRequest() throws IOException {      
        serialPort.setTimeout(1000);
     
        log.debug(">>0x0c");
        serialPort.write((byte)0x0c);
    }    
        
    public final IctStatus getStatus() throws IOException {
        // Returns null at once when no byte is waiting, so this never blocks on an idle line and
        // can be called in a loop.
        if(serialPort.avaliable() > 0){
            
             serialPort.setTimeout(1000);
             int res = serialPort.readByte();
             log.debug(String.format("<< %02x", res));
             
             // Эти состояния сопровождаются вторым байтом
             if((res == 128) 
              ||(res == 129)
              ||(res == 130)){
            	 // These codes carry one more byte, read with the same one-second timeout; for
            	 // example 129 followed by 5 gives IctStatus(129, 5).
            	 return new IctStatus(res, serialPort.readByte());
             }else            
                 return new IctStatus(res, 0);                     	        
        }
        return null;
    }

    /**
     * Reads up to 60 bytes with a one-second timeout each, skipping every 0x3e and returning the
     * first other byte; each timeout uses up one try, so the wait ends with null after about a
     * minute.
     */
    public final IctStatus getStackResult() {
        serialPort.setTimeout(1000);
        for (int i = 0; i < 60; i++)   
           try {                                
               int res = serialPort.readByte();
               if(res != 0x3e){
                  return new IctStatus(res, 0);  
               }                  
           } catch (IOException e) { } 
        return null;
    }
    
    public final void stackCash() throws IOException {
        log.debug(">>0x02");            
        sendCommand((byte)0x02);
    }

    public final void returnCash() throws IOException {        
        log.debug(">>0x0f");           
        sendCommand((byte)0x0f);
    }

    public final void enable() throws IOException {        
        log.debug(">>0x3e");           
        sendCommand((byte)0x3e);
    }

    public final void disable() throws IOException {                
        log.debug(">>0x5c");          
        sendCommand((byte)0x5e);
    }

    /**
     * Writes the same byte as stackCash.
     */
    public final void handleResponse() throws IOException {
        log.debug(">>0x02");      
        sendCommand((byte)0x02);
    }
    
    public final void reset() throws IOException {                               
        log.debug(">>0x30");           
        sendCommand((byte)0x30);
    }
    
    /**
     * Every command is one byte with a one-second timeout set first; no reply is read here, so it
     * must be collected through poll, getStatus or getStackResult.
     */
    private void sendCommand(byte cmd) throws IOException {
        serialPort.setTimeout(1000);
        serialPort.write(cmd);
    }
    
	@Override
	public void test() throws IOException {
		// The test only sends the reset command and does not wait for a reply.
		reset();
	}

	@Override
	public ValidatorInfo getValidatorInfo() throws IOException {
		// Nothing is read from the device; the info always holds a fixed "-".
		return new ValidatorInfo("-");
	}   
    
}
