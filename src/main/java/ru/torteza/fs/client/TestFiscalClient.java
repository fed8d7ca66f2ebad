/*
 * Stands in for the fiscal server without any network: device availability follows the
 * fs.test.state system property, payments follow the last character of the account, and the day
 * report calls always throw IOException.
 */
package ru.torteza.fs.client;

import java.io.IOException;
import java.util.Date;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.dayreport.DayReportResponse;
import ru.torteza.fs.client.model.dayreport.DayReportUnprintedResponse;
import ru.torteza.fs.client.model.payment.FiscalData;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.payment.PaymentResponse;

public class TestFiscalClient implements FiscalClient {

    @Override
    public Response devicesAvailable() throws IOException {

        int s;
        try {
            // A missing property reads as 0; "1" gives a success Response, "0" an error with code
            // 1, and any other number or unparsable text becomes -1 and throws.
            s = Integer.parseInt(System.getProperty("fs.test.state", "0"));
        }
        catch (Exception e) {
            s = -1;
        }

        switch (s) {
            case 1:
                return new Response();
            case 0:
                return new Response((short)1, "Not found devices");
            default:
                throw new IOException("Exception");
        }

    }

    @Override
    public PaymentResponse pcPay(PaymentRequest paymentRequest) throws IOException {

        String account = paymentRequest.getAccount();
        // A null or empty account fails with IllegalArgumentException, which is unchecked, not the
        // declared IOException.
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("Account in payment request is null or empty");
        }

        // Accounts ending in 0 get fixed fiscal data stamped with the current time, those ending
        // in 1 get error code -10, and all others wait five seconds and then throw.
        if (account.endsWith("0")) {
            FiscalData payment = new FiscalData(
                    "kzch",
                    "00107605400298",
                    "0000000003001655",
                    "9999078900002349",
                    "2222784906",
                    "www.nalog.ru",
                    new Date(),
                    13,
                    15,
                    "3379563758",
                    "t=20170416T1221&s=10.00&fn=9999078900002349&i=49&fp=3829665425&n=1",
                    156);

            return new PaymentResponse(payment);
        } else if (account.endsWith("1")) {
            return new PaymentResponse(
                    (short) -10,
                    "For example, error in database"
            );
        } else {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is restored so the caller can still see it, and the
                // IOException below is thrown anyway.
                Thread.currentThread().interrupt();
            }
            throw new IOException("Exception");
        }
    }

    @Override
    public DayReportUnprintedResponse getUnprintedDayReports() throws IOException {
        throw new IOException("Not supported yet.");
    }

    @Override
    public DayReportResponse getDayReportData(int reportId) throws IOException {
        throw new IOException("Not supported yet.");
    }

    @Override
    public Response setDayReportPrinted(int reportId) throws IOException {
        throw new IOException("Not supported yet.");
    }
}
