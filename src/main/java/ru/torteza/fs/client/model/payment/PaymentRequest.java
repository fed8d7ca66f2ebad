/*
 * Immutable record of one payment for fiscalization: the constructor sets all ten fields once, and
 * after that they are only read through the getters, so an instance does not change while it waits
 * in the resend queue. The amounts are plain int values, and pointTime is the only reference-typed
 * field besides the strings.
 */
package ru.torteza.fs.client.model.payment;

import java.io.Serializable;
import java.util.Date;

/**
 * Платеж для фискализации. Суммы в копейках. Хранится в очереди переотправки, поэтому
 * сериализуемый.
 */
public class PaymentRequest implements Serializable {

    /**
     * The version id is fixed, so requests serialized into the queue earlier can be read back
     * after a rebuild. Changing it, or changing the fields incompatibly, makes the queued
     * instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final int docNum;
    private final int serviceId;
    private final String serviceName;
    private final String serviceGroup;
    private final String account;
    /**
     * In kopecks an int holds at most 2147483647, which is about 21.4 million rubles per sum.
     */
    private final int sumIn;
    private final int sumOut;
    private final int sumComm;
    private final int sumChange;
    private final Date pointTime;

    public PaymentRequest(int docNum, int serviceId, String serviceName, String serviceGroup, String account,
                          int sumIn, int sumOut, int sumComm, int sumChange, Date pointTime) {
        this.docNum = docNum;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.serviceGroup = serviceGroup;
        this.account = account;
        this.sumIn = sumIn;
        this.sumOut = sumOut;
        this.sumComm = sumComm;
        this.sumChange = sumChange;
        this.pointTime = pointTime;
    }

    public int getDocNum() {
        return docNum;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public String getAccount() {
        return account;
    }

    public int getSumIn() {
        return sumIn;
    }

    public int getSumOut() {
        return sumOut;
    }

    public int getSumComm() {
        return sumComm;
    }

    public int getSumChange() {
        return sumChange;
    }

    public Date getPointTime() {
        return pointTime;
    }

    @Override
    public String toString() {
        // serviceName and serviceGroup are left out of the log form. account is quoted so that
        // empty or padded values stand out, and pointTime prints through Date.toString.
        return "PaymentRequest{docNum=" + docNum + ", serviceId=" + serviceId + ", account='" + account + '\''
                + ", sumIn=" + sumIn + ", sumOut=" + sumOut + ", sumComm=" + sumComm + ", sumChange=" + sumChange
                + ", pointTime=" + pointTime + '}';
    }
}
