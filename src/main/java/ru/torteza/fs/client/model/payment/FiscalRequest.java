/*
 * Merges one PaymentRequest and one PaylogicParams into a single immutable object, so a consumer
 * needs only this object to see the document, service, account, amounts, time and point settings.
 * The constructor reads each value through the two sources' getters once and keeps what they
 * returned at that moment. After that, the getters only return the stored fields, and toString
 * prints all fourteen of them.
 */
package ru.torteza.fs.client.model.payment;

import java.util.Date;

import ru.torteza.fs.client.model.params.PaylogicParams;

public class FiscalRequest {


    private final int docNum;

    private final int serviceId;

    private final String serviceName;

    private final String serviceGroup;

    private final String account;

    private final int sumIn;

    private final int sumOut;

    private final int sumComm;

    private final int sumChange;

    private final Date pointTime;


    //Поля из PaylogicParams
    private final String server;

    private final int agentId;

    private final int pointNum;

    private final String pointGroup;


    /**
     * Both arguments must be non-null, since the first getter call on a null one throws
     * NullPointerException and no object is created.
     */
    public FiscalRequest(PaymentRequest paymentRequest, PaylogicParams paylogicParams) {
        this.docNum = paymentRequest.getDocNum();
        this.serviceId = paymentRequest.getServiceId();
        this.serviceName = paymentRequest.getServiceName();
        this.serviceGroup = paymentRequest.getServiceGroup();
        this.account = paymentRequest.getAccount();
        this.sumIn = paymentRequest.getSumIn();
        this.sumOut = paymentRequest.getSumOut();
        this.sumComm = paymentRequest.getSumComm();
        this.sumChange = paymentRequest.getSumChange();
        // The Date reference returned here is stored as is, so getPointTime() below returns that
        // same object.
        this.pointTime = paymentRequest.getPointTime();

        this.server = paylogicParams.getServer();
        this.agentId = paylogicParams.getAgentId();
        this.pointNum = paylogicParams.getPointNum();
        this.pointGroup = paylogicParams.getPointGroup();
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

    public String getServer() {
        return server;
    }

    public int getAgentId() {
        return agentId;
    }

    public int getPointNum() {
        return pointNum;
    }

    public String getPointGroup() {
        return pointGroup;
    }

    @Override
    public String toString() {
        // Numbers print bare and strings in single quotes, e.g. docNum 7 and account "123" give
        // docNum=7 and account='123', while pointTime prints in Date's own toString format.
        return "FiscalRequest{" +
                "docNum=" + docNum +
                ", serviceId=" + serviceId +
                ", serviceName='" + serviceName + '\'' +
                ", serviceGroup='" + serviceGroup + '\'' +
                ", account='" + account + '\'' +
                ", sumIn=" + sumIn +
                ", sumOut=" + sumOut +
                ", sumComm=" + sumComm +
                ", sumChange=" + sumChange +
                ", pointTime=" + pointTime +
                ", server='" + server + '\'' +
                ", agentId=" + agentId +
                ", pointNum=" + pointNum +
                ", pointGroup='" + pointGroup + '\'' +
                '}';
    }
}
