/*
 * Each server call is one RestClient request built from parameters fetched at call time. Every
 * method rereads PaylogicParams from its producer, so changed settings apply on the next call
 * without a new client. The auth id and API key are also fetched per call. GET and PUT calls pass
 * agentId and pointNum as a parameter map. Payment instead posts a FiscalRequest body that wraps
 * the payment together with the same PaylogicParams.
 */
package ru.torteza.fs.client;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.dayreport.DayReportResponse;
import ru.torteza.fs.client.model.dayreport.DayReportUnprintedResponse;
import ru.torteza.fs.client.model.params.PaylogicParams;
import ru.torteza.fs.client.model.payment.FiscalRequest;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.payment.PaymentResponse;
import ru.torteza.fs.client.model.producers.AuthParamsProducer;
import ru.torteza.fs.client.model.producers.PaylogicParamsProducer;

/**
 * Клиент кассового сервера по HTTP(S) с JSON. Адрес сервера (PaylogicParams.server) должен
 * оканчиваться на "/": к нему дописывается метод, например "pc/pay". Запросы, кроме оплаты,
 * передают агента и точку параметрами.
 */
public class HttpFiscalClient implements FiscalClient {

    private final AuthParamsProducer authParamsProducer;
    private final PaylogicParamsProducer paylogicParamsProducer;
    private final RestClient client;

    /**
     * One RestClient is created here and shared by every call; an IOException from creating it
     * escapes this constructor.
     */
    public HttpFiscalClient(AuthParamsProducer authParamsProducer, PaylogicParamsProducer paylogicParamsProducer) throws IOException {
        this.authParamsProducer = authParamsProducer;
        this.paylogicParamsProducer = paylogicParamsProducer;
        this.client = new RestClient();
    }

    /**
     * LinkedHashMap keeps the insertion order, so agent 12 at point 3 gives {agentId=12,
     * pointNum=3}.
     */
    private Map<String, String> pointParams(PaylogicParams pp) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("agentId", Integer.toString(pp.getAgentId()));
        params.put("pointNum", Integer.toString(pp.getPointNum()));
        return params;
    }

    @Override
    public Response devicesAvailable() throws IOException {
        PaylogicParams pp = paylogicParamsProducer.getPaylogicParams();
        return client.getEntity(Response.class, pp.getServer(), "devices/available",
                authParamsProducer.getId(), authParamsProducer.getApiKey(), pointParams(pp));
    }

    @Override
    public PaymentResponse pcPay(PaymentRequest paymentRequest) throws IOException {
        PaylogicParams pp = paylogicParamsProducer.getPaylogicParams();
        // The parameter map is null because the agent and point travel inside the FiscalRequest
        // body instead.
        return client.postEntity(PaymentResponse.class, pp.getServer(), "pc/pay",
                authParamsProducer.getId(), authParamsProducer.getApiKey(), null, new FiscalRequest(paymentRequest, pp));
    }

    @Override
    public DayReportUnprintedResponse getUnprintedDayReports() throws IOException {
        PaylogicParams pp = paylogicParamsProducer.getPaylogicParams();
        return client.getEntity(DayReportUnprintedResponse.class, pp.getServer(), "dayreports/unprinted",
                authParamsProducer.getId(), authParamsProducer.getApiKey(), pointParams(pp));
    }

    @Override
    public DayReportResponse getDayReportData(int reportId) throws IOException {
        PaylogicParams pp = paylogicParamsProducer.getPaylogicParams();
        // The report id goes into the path, so report 57 is requested as "dayreports/57" under the
        // server address.
        return client.getEntity(DayReportResponse.class, pp.getServer(), "dayreports/" + reportId,
                authParamsProducer.getId(), authParamsProducer.getApiKey(), pointParams(pp));
    }

    @Override
    public Response setDayReportPrinted(int reportId) throws IOException {
        PaylogicParams pp = paylogicParamsProducer.getPaylogicParams();
        // A PUT with the point map and a null body marks the report; report 57 goes to
        // "dayreports/57/printed".
        return client.putEntity(Response.class, pp.getServer(), "dayreports/" + reportId + "/printed",
                authParamsProducer.getId(), authParamsProducer.getApiKey(), pointParams(pp), null);
    }
}
