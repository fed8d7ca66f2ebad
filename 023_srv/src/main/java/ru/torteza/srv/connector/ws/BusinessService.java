package ru.torteza.srv.connector.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.torteza.reference.adv.AdvStatisticRequest;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatisticsRequest;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.ws.stub.*;
import ru.torteza.srv.connector.ws.stub.advanced.AdvancedResponse;
import ru.torteza.srv.connector.ws.stub.advanced.RequestData;

/**
 * SOAP-порт сервера (/ws2/BusinessService). Каждый вызов несет заголовок пакета PackageHeader
 * (in/out): терминал посылает точку, состояние и версию справочника, сервер возвращает статус и время.
 */
@WebService(name = "BusinessService", targetNamespace = BusinessService.NS)
public interface BusinessService {

    String NS = "http://ws.connector.srv.torteza.ru/";

    @WebMethod
    @WebResult(name = "return")
    boolean events(@WebParam(name = "arg0") EventRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean statusesNg(@WebParam(name = "arg0") DeviceStatusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean infosNg(@WebParam(name = "arg0") DeviceInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean moneyCollectionNg(@WebParam(name = "arg0") MoneyCollectionRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean statisticsNg(@WebParam(name = "arg0") StatisticsRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean advStatistic(@WebParam(name = "arg0") AdvStatisticRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean operations(@WebParam(name = "arg0") OperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean registerSales(@WebParam(name = "arg0") SalesConfirmRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean modem(@WebParam(name = "arg0") ModemState arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean networks(@WebParam(name = "arg0") NetworkDeviceRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean commands(@WebParam(name = "arg0") CommandResultRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean demand(@WebParam(name = "arg0") DemandRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean space(@WebParam(name = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean jamm(@WebParam(name = "arg0") JammRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean groupOperations(@WebParam(name = "arg0") GroupOperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean networkStatistics(@WebParam(name = "arg0") NetworkStatisticsRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean cbcStatus(@WebParam(name = "arg0") CbcStatusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean updateState(@WebParam(name = "arg0") UpdateState arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean registrationRiskFactors(@WebParam(name = "arg0") EnvRiskFactors arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean systemInfo(@WebParam(name = "arg0") SystemInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean boxInfo(@WebParam(name = "arg0") BoxInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean boxAmount(@WebParam(name = "arg0") BoxAmountRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean boxStatus(@WebParam(name = "arg0") BoxStatusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean registerZreport(@WebParam(name = "arg0") ZReportInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    OperationResult operationsWithResult(@WebParam(name = "arg0") OperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    ProcessingResult operation(@WebParam(name = "arg0") OperationStub arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    ActivationResult activation(@WebParam(name = "arg0") ActivationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    VerifyResult verify(@WebParam(name = "arg0") VerifyRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    CardGoodsResponse cardGoods(@WebParam(name = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    CardOperation cards(@WebParam(name = "arg0") CardRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    ReferencesStub references(@WebParam(name = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    boolean ping(@WebParam(name = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    RequestResult orequest(@WebParam(name = "arg0") RequestStub arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    long balance(@WebParam(name = "arg0") short arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    MoneyCollectionResponse getCollectionsNg(@WebParam(name = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    FindOperationResult getOperations(@WebParam(name = "arg0") FindOperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    PayerResponse payer(@WebParam(name = "arg0") PayerRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    Calculation communal(@WebParam(name = "arg0") PayerId arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    OperationCopyResult checkCopy(@WebParam(name = "arg0") CheckCopyRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    int clientPayments(@WebParam(name = "arg0") ClientPaymentRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    BonusResult registerBonus(@WebParam(name = "arg0") BonusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    int useBonus(@WebParam(name = "arg0") String arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

    @WebMethod
    @WebResult(name = "return")
    AdvancedResponse arequest(@WebParam(name = "arg0") RequestData arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT) Holder<PackageHeader> header);

}
