/*
 * Result of CoinAcceptorApi.performSelfCheck: faultCode is the first reply byte, and extraInfo
 * holds the second byte or stays null when the reply was only one byte long.
 */
package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

public class SelfCheckState {
    private int faultCode;
    private Integer extraInfo;

    public SelfCheckState(int faultCode, Integer extraInfo) {
        this.faultCode = faultCode;
        this.extraInfo = extraInfo;
    }

    public Integer getExtraInfo() {
        return extraInfo;
    }

    public int getFaultCode() {
        return faultCode;
    }

    @Override
    public String toString() {
        return "SelfCheckState{" +
                "faultCode=" + faultCode +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
