/*
 * Holds a network registration result: an integer state meant to match one of the six constants,
 * plus optional lac and cid strings. The one-argument constructor leaves lac and cid null, and the
 * getters and toString pass that null through unchanged.
 */
package ru.torteza.hardware.device.modem;

/**
 * Класс для хранения информации о регистрации модулем в сети
 * 
 */
public class Registration {
   
    public static final  int NOT_REGISTERED=0;
    public static final  int REGISTERED=1;
    public static final  int SEARCHING_OPERATOR=2;
    public static final  int DENIED=3;
    public static final  int UNKNOWN=4;
    public static final  int ROAMING=5;
	
    private int state;
    private String lac;
    private String cid;

    public Registration(int state) {
        this.state = state;
    }
    
    public Registration(int state, String lac, String cid) {
        this.state = state;
        this.lac = lac;
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public String getLac() {
        return lac;
    }

    public int getState() {
        return state;
    }
    
    @Override
    public String toString() {
        return "Registration{" + "state=" + state + ", lac=" + lac + ", cid=" + cid + '}';
    }
}
