/*
 * Adapts an SSP API to the ValidatorApi interface for probing and querying an ITL device on a
 * serial port. The constructor builds one SSPApi on the port, and test, getValidatorInfo, open and
 * close delegate to it. look opens the port itself for each offered parameter set, syncs, and
 * classifies the device by its unit type and, for validators, by the protocol in its setup. Only
 * 9600 baud is offered, so look makes a single probe.
 */
package ru.torteza.hardware.device.cashin.validator.itl;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.hardware.proto.essp.Crc16;
import ru.torteza.hardware.proto.essp.Nv200Api;
import ru.torteza.hardware.proto.essp.Result;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.SSPLayer;
import ru.torteza.hardware.proto.essp.UnitType;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

public class AppNv200Api implements ValidatorApi {

    private SerialPort port;
    private SerialParams [] params;
    private SSPApi api;
    
    private Logger log = Logger.getLogger("payout");
    
    public AppNv200Api(SerialPort port) {
        if(port == null){
            throw new NullPointerException("Port");
        }
        // The only parameter set offered, and the only one look tries.
        params = new SerialParams []{new SerialParams(9600)};
        this.port = port;
        
        api = new SSPApi(port, 0, log);
        
    }
    
    @Override
    public void test() throws IOException {
        api.reset();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        return new ValidatorInfo(api.getFirmware().getData());
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        
        // With preferred false no probe is made and NoSuchDeviceException is thrown at once.
        if(preferred){
            
            for(SerialParams sp: getAvailableParameters()){
                port.putParams(sp);

                try{
                    port.open();
                    api.sync();
                    
                    Result<Integer> res = api.getUnitType();
                    
                    // A failed unit-type reply returns null straight away rather than trying other
                    // parameters or throwing.
                    if(!res.isOk()){
                        return null;
                    }
                    
                    if(res.getData().intValue() == UnitType.HOPPER){
                        return DeviceType.SmartHopper;
                    }
                    if(res.getData().intValue() == UnitType.PAYOUT){
                        return DeviceType.SmartPayout;
                    }
                    
                    if(res.getData().intValue() != UnitType.VALIDATOR){
                        return null;
                    }
                    
                    // A separate SSPLayer with a fresh Crc16 on the same open port is used just to
                    // read the device setup.
                    Nv200Api nva = new Nv200Api(new SSPLayer(port, new Crc16(), log), 0, 6, log);
                    
                    ValidatorSetup set = nva.getDeviceSetup();

                    // Setup protocol 3 is reported as SspValidator, and any other protocol value
                    // as ItlValidator.
                    if(set.getProto() == 3){
                        return DeviceType.SspValidator;
                    }
                    
                    return DeviceType.ItlValidator;
                    
                }catch(IOException ex){
                    ex.printStackTrace();
                }catch (SSPException ex) {
                    ex.printStackTrace();
                }finally{
                    port.close();
                }
                
            }
        }
        
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not ITL device");
    }

    
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.NV200;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }
    
    
    
}
