/*
 * Plain bean grouping the payments of one call: a service id, a distribution type string, a total
 * sum and a list of PaymentData items. The id defaults to 0 and the other fields to null until
 * set. The setter stores the list reference as given, so later changes the caller makes to that
 * list show here.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;

import ru.torteza.cash.Sum;

/**
 * Платежи вызова payment (или demandrequest): сервис, тип распределения суммы, сумма и список
 * платежей.
 */
public class Payments {

    private int idService;
    /**
     * Kept as the raw string that was set; this class checks no values.
     */
    private String distributionType;
    private Sum sum;
    private List<PaymentData> payments;

    public int getIdService() {
        return idService;
    }

    public void setIdService(int idService) {
        this.idService = idService;
    }

    public String getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(String distributionType) {
        this.distributionType = distributionType;
    }

    public Sum getSum() {
        return sum;
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }

    public List<PaymentData> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentData> payments) {
        this.payments = payments;
    }

    @Override
    public String toString() {
        return "Payments{idService=" + idService + ", distributionType=" + distributionType + ", sum=" + sum
                + ", payments=" + payments + '}';
    }
}
