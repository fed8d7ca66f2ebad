package ru.torteza.hardware.proto.payonline;

/**
 * Holds a device error code and an optional payload. The one-argument constructor leaves the
 * payload null, so callers must check isOk() before using getData().
 */
public class Result<T> {

    public static final int OK = 0x00;

    public static final int SESSION_CLOSE = 0x16;

    public static final int COMMAND_NOT_SUPPORTED = 0x37; //command not supported

    public static final int BUFFER_IS_FULL = 0x4b;     // buffer is full

    /**
     * FN_SESSION_TOO_OLD below is defined as SESSION_CLOSE (0x16), not this 0x4e, so a code of
     * 0x16 matches both SESSION_CLOSE and FN_SESSION_TOO_OLD.
     */
    public static final int SESSION_TOO_OLD = 0x4e;

    /* 
    *
    * FISCAL REGISTRATOR ERRORS
    *
    */


    //Unknown
    public static final int FN_UNKNOWN_COMMAND = 0x01;

    //Wrong state
    public static final int FN_WRONG_STATE = 0x02;

    //Unknown
    public static final int FN_ERROR = 0x03;

    //Cryptoprocessor error.
    public static final int FN_CS_ERROR = 0x04;

    //Fiscal storage has expired
    public static final int FN_LIFETIME_END = 0x05;

    //Storage is full
    public static final int FN_BUFFER_END = 0x06;

    //Wrong datetime
    public static final int FN_WRONG_DATETIME = 0x07;

    //No data
    public static final int FN_NO_DATA = 0x08;

    //Wrong parameters
    public static final int FN_WRONG_PARAMETRES = 0x09;

    //TLV data is too long
    public static final int FN_TLV_DATA_TOO_LONG = 0x10;

    //No transport connection
    public static final int FN_NO_TRNSPORT_CONNECTION = 0x11;


    //Crypto processor is exhausted
    public static final int FN_CS_LIFETIME_END = 0x12;

    //Memory is full
    public static final int FN_MEMORY_END = 0x14;

    //Data transfer time has expired
    public static final int FN_TRANSMIT_TIME_END = 0x15;

    //Session is too old
    public static final int FN_SESSION_TOO_OLD = SESSION_CLOSE;

    //Wrong operation timeout
    public static final int FN_WRONG_OPERATION_TIMEOUT = 0x17;

    //Wrong OFD message
    public static final int FN_WRONG_OFD_MESSAGE = 0x20;

    /**
     * Connection.sendCommand retries 0x50 and 0x58 on its own, so callers of that method see them
     * only after its 20 rounds run out.
     */
    public static final int EXEC_PREV_CMD = 0x50;

    public static final int WAIT_CONTINUE_PRINT = 0x58;

    private int error;
    private T data;

    public Result(int error) {
        this.error = error;
    }

    public Result(int error, T data) {
        this.error = error;
        this.data = data;
    }

    /**
     * True only for code 0. The payload can still be null when this returns true.
     */
    public boolean isOk() {
        return error == OK;
    }

    public int getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }
}
