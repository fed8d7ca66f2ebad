/*
 * Runs a polling thread for an ITL validator that turns device events into cash and status
 * notifications. run opens the link lazily through init (sync, host protocol 6, encrypted layer,
 * device setup), applies the enable flag when it changes, then polls about every 200 ms and walks
 * the event bytes of each new reply. The inherited mutex guards escrow: it is locked when a note
 * starts being read and released when the note is stacked, rejected or jammed, or the device
 * disables. A credit's channel is mapped to a cash unit through the setup's banknote table and
 * added to cash storage once the note is stacked. Any error drops the session, reports a
 * connection error and lets the next pass reconnect.
 */
package ru.torteza.hardware.device.cashin.validator.itl;

import java.io.IOException;
import java.util.Arrays;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.proto.essp.Banknote;
import ru.torteza.hardware.proto.essp.Nv200Api;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.hardware.proto.essp.eSSPLayer;
import ru.torteza.hardware.proto.essp.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends Validator {
    
    private SerialPort port;
    private SSPApi api;
    private Nv200Api nvApi;
    private DeviceInfo info;
    private ValidatorSetup setup;
    /**
     * Last enable state sent to the device; it is compared with the inherited enable flag so
     * commands go out only on a change, and it is reset to false after a slave reset or error so
     * the next pass sends them again.
     */
    private boolean localEnabled;
    
    /**
     * Previous non-empty poll reply; an identical reply is skipped so its events are not handled
     * twice.
     */
    private byte [] last;
    
    /**
     * Cash unit from the latest credit event, held until the stacked event adds it to storage.
     */
    private CashUnit unit;
    
    
    public Driver(SerialPort port, String currency, DeviceType type) {
        super("cashin");
        this.port = port;
        info = new DeviceInfo(type);
        
        info.setVendor("ITL");
        info.setPort(port.getName());

        api = new SSPApi(port, 0, log);
        
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        
        log.info("Start");
        log.info("Port: " + port.getName());
        log.info("Params: " + port.getParams());
        log.info("Driver: " + info.getDeviceType());
        
        try{
            while(!Thread.currentThread().isInterrupted()){

                try{

                    // nvApi doubles as the connection flag: null means init must open and set up
                    // the link, and the error handler sets it back to null.
                    if(nvApi == null){
                        init();
                    }
                    
                    if(enable != localEnabled){
                        if(enable){
                            nvApi.enable();
                            nvApi.setChannelInhibits(0xff);
                        }else{
                            nvApi.disable();
                            nvApi.setChannelInhibits(0);
                        }
                        localEnabled = enable;
                    }
                    
                    byte data [] = nvApi.poll();
                    
                    // Empty replies and repeats of the last reply produce no events; the loop
                    // waits 200 ms and polls again.
                    if(data == null || data.length == 0 || Arrays.equals(data, last)){
                        Thread.sleep(200);
                        continue;

                    }else{
                        last = data;
                    }
                    
                    // poll response events
                    for(int i = 0; i < data.length; i++){
                        // Each event is one byte; codes 0xEF, 0xEE, 0xE6, 0xE2 and 0xE1 carry a
                        // channel byte that the case consumes with i++, so a reply cut after such
                        // a code throws and reaches the reconnect handler.
                        switch(BU.c(data[i])){
                            case 0xF1:
                                log.info("Slave reset");
                                // Clearing localEnabled makes an enabled driver send enable and
                                // the channel setting again on the next pass.
                                localEnabled = false;
                                break;
                            case 0xEF: {
                                i++;
                                int channel = BU.c(data[i]);
                                log.info("Read: " + channel);
                                // Channel 0 means the note is still being read: Insert is notified
                                // and the mutex locked until a later outcome event unlocks it,
                                // while a nonzero channel only logs the recognised unit.
                                if(channel == 0){
                                    log.info("Accepting");
                                    notifyEvent(Event.Insert);
                                    mutex.lock();
                                }else{
                                    log.info("Accepting: " + get(channel));
                                }
                                break;
                                }
                            case 0xEE: {
                                i++;
                                int channel = BU.c(data[i]);
                                // Only records the unit; storage and the cash notice wait for the
                                // stacked event 0xEB.
                                unit = get(channel);
                                log.info("Credit: " + channel + ", unit=" + unit);
                                break;
                                }

                            case 0xED:
                                log.info("Rejecting");
                                mutex.unlock();
                                break;
                            case 0xEC: {
                                log.info("Rejected");
                                mutex.unlock();
                                notifyEvent(Event.CommonReject);
                                
                                // The reject cause is fetched by a separate command after the
                                // Rejected event and is only logged.
                                int code = nvApi.getLastRejectCode();
                                
                                log.info("Reject cause: " + m.getRejectError(code));
                                
                                break;
                                }
                            case 0xCC:
                                log.info("Stacking");
                                break;

                            case 0xEB:
                                log.info("Stacked");
                                log.info("Notify cash storage");
                                // Storage is updated with the unit from the last credit event
                                // before listeners get the cash notice.
                                cashStorage.addCash(unit);
                                notifyCash(unit);
                                log.info("Bill stacked " + unit);
                                mutex.unlock();
                                break;

                            case 0xEA:
                                log.info("Safe jam");
                                notifyStatus(ValidatorStatus.JammInHead);
                                mutex.unlock();
                                break;
                            case 0xE9:
                                log.info("Unsafe jam");
                                notifyStatus(ValidatorStatus.JammInHead);
                                mutex.unlock();
                                break;
                            case 0xE7:
                                mutex.unlock();
                                notifyStatus(ValidatorStatus.StackOverflow);
                                break;
                            case 0xE8:
                                log.info("Disabled");
                                mutex.unlock();
                                notifyStatus(ValidatorStatus.Ok);
                                break;

                            case 0xE6: {
                                i++;
                                int channel = BU.c(data[i]);
                                log.info("Fraud: " + channel);
                                break;
                                }

                            case 0xE3:
                                log.info("Box removed");
                                break;
                            case 0xE4:
                                log.info("Box replaced");
                                break;
                            case 0xE2: {
                                i++;
                                int channel = BU.c(data[i]);
                                log.info("Note cleared box: " + channel);
                                break;
                                }
                            case 0xE1: {
                                i++;
                                int channel = BU.c(data[i]);
                                log.info("Note cleared front " + channel);
                                break;
                                }

                            default:
                                log.error("Unknown state: " + BU.c(data[i]));
                        }
                        
                    }
                    
                    Thread.sleep(200);
                    
                }catch(Exception ex){
                    // Any failure, including a short reply or a bad channel, unlocks the mutex,
                    // drops nvApi so init runs again, forgets the enable state, closes the link,
                    // reports ConnectionError and waits a second before the next pass.
                    mutex.unlock();
                    log.error(ex, ex);
                    nvApi = null;
                    localEnabled = false;
                    api.close();
                    notifyStatus(ValidatorStatus.ConnectionError);
                    Thread.sleep(1000);
                }
            }
        }catch(InterruptedException ex){
            // An interrupt during any sleep ends the loop; the flag is restored and finally closes
            // the link.
            Thread.currentThread().interrupt();
        }finally{
            log.debug("Stop thread");
            api.close();
        }
        
    }
    
    private void init() throws IOException, eSSPException, SSPException{
        
        log.info("Open port");
        api.open();

        // Sync and host protocol 6 are sent over the plain SSPApi first; the encrypted layer is
        // then created with SSPApi.ITL_KEY, and Nv200Api runs over it.
        log.info("Sync: " + m.get(api.sync()));
        log.info("Set protocol to 6: " + m.get(api.setHostProtocol(6)));
        log.info("Serial: " + api.getSerial());
        
        eSSPLayer el = api.createEncryptedLayer(SSPApi.ITL_KEY);
        nvApi = new Nv200Api(el, 0, 6, log);
        
        log.info("Get device setup:");
        // The setup is kept in a field because get maps channels through its banknote list.
        setup = nvApi.getDeviceSetup();
        
        log.info("   Firmware: " + setup.getFirmvare());
        log.info("   Country: " + setup.getMainCountryCode());
        log.info("   Multiplier: " + setup.getMuliplier());
        log.info("   Proto: " + setup.getProto());
        log.info("   Secures: " + Arrays.toString(setup.getSecures()));
        
        log.info("   Banknotes: ");
        
        for(Banknote bn: setup.getBanknotes()){
            log.info("      " + bn.toString());
        }
        
        log.info("-------");

    }
    
    /**
     * Channels are 1-based: channel n reads banknote n-1 of the setup, e.g. channel 1 is the first
     * entry, and channel 0 or one past the list throws ArrayIndexOutOfBoundsException. The nominal
     * is turned into a Sum via double and looked up in the default CashFactory.
     */
    private CashUnit get(int channel){
        Banknote bn = setup.getBanknotes()[channel - 1];
        log.info("Banknote: " + bn);
        
        return CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum(bn.getNominal() * 1.0));
        
    }
    
}
