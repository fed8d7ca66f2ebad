/*
 * Lists validator states, each with a numeric code and a flag telling whether it is an error;
 * getByCode maps a raw code back to its constant.
 */
package ru.torteza.hardware.device.cashin.validator.status;

public enum ValidatorStatus {
    Ok(0,false),
    Init(-99,false),
    StackOverflow(1,true),
    StackOut(2,true),
    JammInHead(3,true),
    JammInStack(4,true),
    StackMotorError(5,true),
    TransportMotorError(6,true),
    AlignMotorError(7,true),
    InitStackError(8,true),
    OpticCanalError(9,true),
    MagneticCanalError(10,true),
    CapacitanceCanalError(11,true),
    ConnectionError(-2,true),
    Servicing(-8,true);
    
    private int code;
    private boolean error;

    private ValidatorStatus(int code,boolean error) {
        this.code = code;
        this.error = error;
    }

    public int getCode() {
        return code;
    }
    
    /**
     * True for every state except Ok and Init.
     */
    public boolean isError() {
        return error;
    }
    
    /**
     * Scans all constants in order and returns null when no code matches: getByCode(-2) gives
     * ConnectionError, but getByCode(12) gives null.
     */
    public static ValidatorStatus getByCode(int code){
        for(ValidatorStatus vs : values()){
            if (vs.code == code){
                return vs;
            }
        }
        return null;
    }
}
