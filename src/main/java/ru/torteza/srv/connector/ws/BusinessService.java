/*
 * Declares the SOAP port for all server calls. When no WSDL is given, BusinessServiceService
 * builds a proxy from these annotations alone. The bare parameter style means each operation sends
 * exactly one body element named after the operation and gets back one element with a Response
 * suffix, so the server tells operations apart only by that element name. A new method therefore
 * needs one non-header parameter and a unique element name. Each method also passes a
 * Holder<PackageHeader> as an in/out SOAP header: the caller sets the holder before the call, and
 * JAX-WS replaces its value with the header from the reply.
 */
package ru.torteza.srv.connector.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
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
 * SOAP-порт сервера (/ws2/BusinessService), document/literal без обертки: элемент запроса назван
 * по операции. Каждый вызов несет заголовок пакета PackageHeader
 * (in/out): терминал посылает точку, состояние и версию справочника, сервер возвращает статус и время.
 */
@WebService(name = "BusinessService", targetNamespace = BusinessService.NS)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface BusinessService {

    /**
     * Namespace for every request, reply and header element. BusinessServiceService also builds
     * its service and port names from it, so a change affects both the proxy and the contract.
     */
    String NS = "http://ws.connector.srv.torteza.ru/";

    /**
     * Sends an EventRequest in element events and gets a boolean back in eventsResponse. After the
     * call, the holder carries the server's header, not the one that was sent.
     */
    @WebMethod(operationName = "events")
    @WebResult(name = "eventsResponse", partName = "result")
    boolean events(@WebParam(name = "events", partName = "arg0") EventRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Posts a DeviceStatusRequest; the reply holds nothing but a boolean.
     */
    @WebMethod(operationName = "statusesNg")
    @WebResult(name = "statusesNgResponse", partName = "result")
    boolean statusesNg(@WebParam(name = "statusesNg", partName = "arg0") DeviceStatusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Posts a DeviceInfoRequest in element infosNg and reads back a single boolean.
     */
    @WebMethod(operationName = "infosNg")
    @WebResult(name = "infosNgResponse", partName = "result")
    boolean infosNg(@WebParam(name = "infosNg", partName = "arg0") DeviceInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a single MoneyCollectionRequest wrapper, whereas CashInterface.sendMoneyCollection
     * receives a MoneyCollection array. This port sees only the wrapper and returns a boolean.
     */
    @WebMethod(operationName = "moneyCollectionNg")
    @WebResult(name = "moneyCollectionNgResponse", partName = "result")
    boolean moneyCollectionNg(@WebParam(name = "moneyCollectionNg", partName = "arg0") MoneyCollectionRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a StatisticsRequest wrapper in element statisticsNg, not the Statistics array of
     * CashInterface.sendStatistics. The reply is a boolean.
     */
    @WebMethod(operationName = "statisticsNg")
    @WebResult(name = "statisticsNgResponse", partName = "result")
    boolean statisticsNg(@WebParam(name = "statisticsNg", partName = "arg0") StatisticsRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * The request type, AdvStatisticRequest, comes from the reference.adv package rather than the
     * stub package, so that class's JAXB mapping defines this element's content.
     */
    @WebMethod(operationName = "advStatistic")
    @WebResult(name = "advStatisticResponse", partName = "result")
    boolean advStatistic(@WebParam(name = "advStatistic", partName = "arg0") AdvStatisticRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends an OperationRequest and gets only a boolean back. operationsWithResult takes the same
     * request type but returns an OperationResult, and the two different element names keep the
     * operations apart on the server.
     */
    @WebMethod(operationName = "operations")
    @WebResult(name = "operationsResponse", partName = "result")
    boolean operations(@WebParam(name = "operations", partName = "arg0") OperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a SalesConfirmRequest under registerSales; a boolean is returned.
     */
    @WebMethod(operationName = "registerSales")
    @WebResult(name = "registerSalesResponse", partName = "result")
    boolean registerSales(@WebParam(name = "registerSales", partName = "arg0") SalesConfirmRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Passes a ModemState from the api.modem package directly as the body, without a stub wrapper.
     */
    @WebMethod(operationName = "modem")
    @WebResult(name = "modemResponse", partName = "result")
    boolean modem(@WebParam(name = "modem", partName = "arg0") ModemState arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a NetworkDeviceRequest. networkStatistics is a separate operation with its own request
     * type.
     */
    @WebMethod(operationName = "networks")
    @WebResult(name = "networksResponse", partName = "result")
    boolean networks(@WebParam(name = "networks", partName = "arg0") NetworkDeviceRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a CommandResultRequest as element commands and reads a boolean reply.
     */
    @WebMethod(operationName = "commands")
    @WebResult(name = "commandsResponse", partName = "result")
    boolean commands(@WebParam(name = "commands", partName = "arg0") CommandResultRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a DemandRequest as element demand and reads a boolean reply.
     */
    @WebMethod(operationName = "demand")
    @WebResult(name = "demandResponse", partName = "result")
    boolean demand(@WebParam(name = "demand", partName = "arg0") DemandRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * The body is a bare int in element space, so the value travels as a plain xs:int with no
     * wrapper type.
     */
    @WebMethod(operationName = "space")
    @WebResult(name = "spaceResponse", partName = "result")
    boolean space(@WebParam(name = "space", partName = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a JammRequest under element jamm and reads a boolean.
     */
    @WebMethod(operationName = "jamm")
    @WebResult(name = "jammResponse", partName = "result")
    boolean jamm(@WebParam(name = "jamm", partName = "arg0") JammRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a GroupOperationRequest, which is a different type from the OperationRequest used by
     * operations.
     */
    @WebMethod(operationName = "groupOperations")
    @WebResult(name = "groupOperationsResponse", partName = "result")
    boolean groupOperations(@WebParam(name = "groupOperations", partName = "arg0") GroupOperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * The NetworkStatisticsRequest comes from the api.network package, not from the stub package.
     */
    @WebMethod(operationName = "networkStatistics")
    @WebResult(name = "networkStatisticsResponse", partName = "result")
    boolean networkStatistics(@WebParam(name = "networkStatistics", partName = "arg0") NetworkStatisticsRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a CbcStatusRequest under element cbcStatus; the reply is a boolean.
     */
    @WebMethod(operationName = "cbcStatus")
    @WebResult(name = "cbcStatusResponse", partName = "result")
    boolean cbcStatus(@WebParam(name = "cbcStatus", partName = "arg0") CbcStatusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends an UpdateState body in element updateState. It has nothing to do with
     * AddressSelector.updateState despite the shared name.
     */
    @WebMethod(operationName = "updateState")
    @WebResult(name = "updateStateResponse", partName = "result")
    boolean updateState(@WebParam(name = "updateState", partName = "arg0") UpdateState arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Passes EnvRiskFactors from the api.security package as the body and gets a boolean back.
     */
    @WebMethod(operationName = "registrationRiskFactors")
    @WebResult(name = "registrationRiskFactorsResponse", partName = "result")
    boolean registrationRiskFactors(@WebParam(name = "registrationRiskFactors", partName = "arg0") EnvRiskFactors arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a SystemInfoRequest and reads a boolean reply.
     */
    @WebMethod(operationName = "systemInfo")
    @WebResult(name = "systemInfoResponse", partName = "result")
    boolean systemInfo(@WebParam(name = "systemInfo", partName = "arg0") SystemInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * boxInfo, boxAmount and boxStatus each have their own request type and element, so they
     * cannot share one method even though all three return a boolean.
     */
    @WebMethod(operationName = "boxInfo")
    @WebResult(name = "boxInfoResponse", partName = "result")
    boolean boxInfo(@WebParam(name = "boxInfo", partName = "arg0") BoxInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a BoxAmountRequest in element boxAmount.
     */
    @WebMethod(operationName = "boxAmount")
    @WebResult(name = "boxAmountResponse", partName = "result")
    boolean boxAmount(@WebParam(name = "boxAmount", partName = "arg0") BoxAmountRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a BoxStatusRequest in element boxStatus.
     */
    @WebMethod(operationName = "boxStatus")
    @WebResult(name = "boxStatusResponse", partName = "result")
    boolean boxStatus(@WebParam(name = "boxStatus", partName = "arg0") BoxStatusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a ZReportInfoRequest in element registerZreport. XML names are case-sensitive, so the
     * lower-case r must match the server exactly.
     */
    @WebMethod(operationName = "registerZreport")
    @WebResult(name = "registerZreportResponse", partName = "result")
    boolean registerZreport(@WebParam(name = "registerZreport", partName = "arg0") ZReportInfoRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes the same request type as operations, but the server answers with an OperationResult
     * object instead of a boolean.
     */
    @WebMethod(operationName = "operationsWithResult")
    @WebResult(name = "operationsWithResultResponse", partName = "result")
    OperationResult operationsWithResult(@WebParam(name = "operationsWithResult", partName = "arg0") OperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a single OperationStub and returns a ProcessingResult from the api.operation package.
     * The operation name is singular, which keeps it distinct from operations.
     */
    @WebMethod(operationName = "operation")
    @WebResult(name = "operationResponse", partName = "result")
    ProcessingResult operation(@WebParam(name = "operation", partName = "arg0") OperationStub arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends an ActivationRequest and returns an ActivationResult from the api.cbc package.
     */
    @WebMethod(operationName = "activation")
    @WebResult(name = "activationResponse", partName = "result")
    ActivationResult activation(@WebParam(name = "activation", partName = "arg0") ActivationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Returns a VerifyResult. Its field-level JAXB mapping binds resultType, dataItems,
     * sumPurchase, title and screenType straight from the verifyResponse element.
     */
    @WebMethod(operationName = "verify")
    @WebResult(name = "verifyResponse", partName = "result")
    VerifyResult verify(@WebParam(name = "verify", partName = "arg0") VerifyRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a bare int and returns a CardGoodsResponse stub object.
     */
    @WebMethod(operationName = "cardGoods")
    @WebResult(name = "cardGoodsResponse", partName = "result")
    CardGoodsResponse cardGoods(@WebParam(name = "cardGoods", partName = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a CardRequest and returns a CardOperation from the api.card package.
     */
    @WebMethod(operationName = "cards")
    @WebResult(name = "cardsResponse", partName = "result")
    CardOperation cards(@WebParam(name = "cards", partName = "arg0") CardRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a bare int and returns a ReferencesStub object.
     */
    @WebMethod(operationName = "references")
    @WebResult(name = "referencesResponse", partName = "result")
    ReferencesStub references(@WebParam(name = "references", partName = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a bare int and returns only a boolean. PingInterface.ping declares a Date result,
     * which this boolean reply cannot carry by itself.
     */
    @WebMethod(operationName = "ping")
    @WebResult(name = "pingResponse", partName = "result")
    boolean ping(@WebParam(name = "ping", partName = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a RequestStub and returns a RequestResult from the api.request package.
     */
    @WebMethod(operationName = "orequest")
    @WebResult(name = "orequestResponse", partName = "result")
    RequestResult orequest(@WebParam(name = "orequest", partName = "arg0") RequestStub arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a short and returns a long, the same parameter and result types that
     * ServiceMenuInterface.getBalance declares.
     */
    @WebMethod(operationName = "balance")
    @WebResult(name = "balanceResponse", partName = "result")
    long balance(@WebParam(name = "balance", partName = "arg0") short arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a bare int and returns a MoneyCollectionResponse, while
     * ServiceMenuInterface.getCollections declares a MoneyCollection array.
     */
    @WebMethod(operationName = "getCollectionsNg")
    @WebResult(name = "getCollectionsNgResponse", partName = "result")
    MoneyCollectionResponse getCollectionsNg(@WebParam(name = "getCollectionsNg", partName = "arg0") int arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes one FindOperationRequest body and returns FindOperationResult, the same type that
     * ServiceMenuInterface.findOperation and findOperationAdv declare.
     */
    @WebMethod(operationName = "getOperations")
    @WebResult(name = "getOperationsResponse", partName = "result")
    FindOperationResult getOperations(@WebParam(name = "getOperations", partName = "arg0") FindOperationRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a PayerRequest and returns a PayerResponse from the api.communal package.
     */
    @WebMethod(operationName = "payer")
    @WebResult(name = "payerResponse", partName = "result")
    PayerResponse payer(@WebParam(name = "payer", partName = "arg0") PayerRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a PayerId from api.communal as the body and returns a Calculation.
     */
    @WebMethod(operationName = "communal")
    @WebResult(name = "communalResponse", partName = "result")
    Calculation communal(@WebParam(name = "communal", partName = "arg0") PayerId arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Returns an OperationCopyResult stub. ServiceMenuInterface.checkCopy instead declares an
     * Operation result and takes a long and a String.
     */
    @WebMethod(operationName = "checkCopy")
    @WebResult(name = "checkCopyResponse", partName = "result")
    OperationCopyResult checkCopy(@WebParam(name = "checkCopy", partName = "arg0") CheckCopyRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a ClientPaymentRequest and gets an int back.
     */
    @WebMethod(operationName = "clientPayments")
    @WebResult(name = "clientPaymentsResponse", partName = "result")
    int clientPayments(@WebParam(name = "clientPayments", partName = "arg0") ClientPaymentRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Sends a BonusRequest and returns a BonusResult.
     */
    @WebMethod(operationName = "registerBonus")
    @WebResult(name = "registerBonusResponse", partName = "result")
    BonusResult registerBonus(@WebParam(name = "registerBonus", partName = "arg0") BonusRequest arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Takes a bare string as the body and returns an int.
     */
    @WebMethod(operationName = "useBonus")
    @WebResult(name = "useBonusResponse", partName = "result")
    int useBonus(@WebParam(name = "useBonus", partName = "arg0") String arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

    /**
     * Uses RequestData and AdvancedResponse from the stub.advanced subpackage, whose JAXB mappings
     * define the content of this exchange.
     */
    @WebMethod(operationName = "arequest")
    @WebResult(name = "arequestResponse", partName = "result")
    AdvancedResponse arequest(@WebParam(name = "arequest", partName = "arg0") RequestData arg0,
            @WebParam(name = "header", header = true, mode = WebParam.Mode.INOUT, partName = "header") Holder<PackageHeader> header);

}
