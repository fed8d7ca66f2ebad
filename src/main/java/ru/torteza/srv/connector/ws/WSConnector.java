/*
 * Acts as the terminal's client for a SOAP business service. Each public method turns domain
 * objects into request stubs, sends them through a freshly built JAX-WS port, and converts the
 * reply back into domain objects. The constructor validates settings, loads keys and fills an
 * AddressSelector. Every call then takes an address from it, builds a PackageHeader with
 * createHeader, gets a port from getBusinessService, and reports the outcome to the selector and
 * to the notify methods of ServerInterface. SOAP faults propagate without marking the address,
 * transport and other failures mark it, and checkServerAddresses later re-pings marked addresses.
 */
package ru.torteza.srv.connector.ws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.state.TerminalState;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.epamts.BalanceResult;
import ru.torteza.epamts.IdentifyResult;
import ru.torteza.epamts.Offer;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.hyper.HyperKassaPerson;
import ru.torteza.hyper.HyperKassaTemplate;
import ru.torteza.hyper.HyperRegResult;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.FeeSum;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.adv.AdvStatisticRequest;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.BINList;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.TransportType;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.srv.api.card.CardCover;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.network.NetworkStatisticsRequest;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.refs.References;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.AppStateWatcher;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorConfigurationException;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerAddress;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.selector.AddressSelector;
import ru.torteza.srv.connector.ws.security.BasicSecurityException;
import ru.torteza.srv.connector.ws.security.SSLSocketFactory;
import ru.torteza.srv.connector.ws.security.SecurityHandler;
import ru.torteza.srv.connector.ws.security.SignatureAuth;
import ru.torteza.srv.connector.ws.stub.ActivationRequest;
import ru.torteza.srv.connector.ws.stub.BINListStub;
import ru.torteza.srv.connector.ws.stub.BonusRequest;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxAmountRequest;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxInfoRequest;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.BoxStatusRequest;
import ru.torteza.srv.connector.ws.stub.CardGoodsResponse;
import ru.torteza.srv.connector.ws.stub.CardRequest;
import ru.torteza.srv.connector.ws.stub.CashBackCardStub;
import ru.torteza.srv.connector.ws.stub.CashUnitStub;
import ru.torteza.srv.connector.ws.stub.CbcStatusRequest;
import ru.torteza.srv.connector.ws.stub.CheckCopyRequest;
import ru.torteza.srv.connector.ws.stub.ChildOperationStub;
import ru.torteza.srv.connector.ws.stub.ClientPaymentRequest;
import ru.torteza.srv.connector.ws.stub.CommandResultRequest;
import ru.torteza.srv.connector.ws.stub.DemandRequest;
import ru.torteza.srv.connector.ws.stub.DeviceInfoRequest;
import ru.torteza.srv.connector.ws.stub.DeviceInfoStub;
import ru.torteza.srv.connector.ws.stub.DeviceStatusRequest;
import ru.torteza.srv.connector.ws.stub.EventRequest;
import ru.torteza.srv.connector.ws.stub.FindOperationRequest;
import ru.torteza.srv.connector.ws.stub.GroupOperationRequest;
import ru.torteza.srv.connector.ws.stub.GroupOperationStub;
import ru.torteza.srv.connector.ws.stub.JammRequest;
import ru.torteza.srv.connector.ws.stub.KeeperStub;
import ru.torteza.srv.connector.ws.stub.MenuGroupKeyStub;
import ru.torteza.srv.connector.ws.stub.MenuItemStub;
import ru.torteza.srv.connector.ws.stub.MenuStub;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionRequest;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionResponse;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionStub;
import ru.torteza.srv.connector.ws.stub.NetworkDeviceRequest;
import ru.torteza.srv.connector.ws.stub.OperationCopy;
import ru.torteza.srv.connector.ws.stub.OperationCopyResult;
import ru.torteza.srv.connector.ws.stub.OperationRequest;
import ru.torteza.srv.connector.ws.stub.OperationResult;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import ru.torteza.srv.connector.ws.stub.PayerRequest;
import ru.torteza.srv.connector.ws.stub.PointOptionsStub;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.RequestStub;
import ru.torteza.srv.connector.ws.stub.SalesConfirmRequest;
import ru.torteza.srv.connector.ws.stub.SalesConfirmStub;
import ru.torteza.srv.connector.ws.stub.ServiceTypeStub;
import ru.torteza.srv.connector.ws.stub.StatisticsRequest;
import ru.torteza.srv.connector.ws.stub.SystemInfoRequest;
import ru.torteza.srv.connector.ws.stub.VerifyRequest;
import ru.torteza.srv.connector.ws.stub.ZReportInfoRequest;
import ru.torteza.srv.connector.ws.stub.advanced.AdvancedResponse;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

/**
 * Implements ServerInterface over JAX-WS. Instances keep per-instance state: the address selector
 * and the sticky useHttpsPing flag. The constructor also changes JVM-wide state: proxy system
 * properties, the default Authenticator and the default socket timeouts. Two connectors built in
 * one JVM therefore share those settings, and the later one wins.
 */
public class WSConnector extends ServerInterface
{
    /**
     * Parameter map read by the constructor, by getBusinessService for the timeout, and by the two
     * download methods for scheme, server and port; it is never null after construction.
     */
    private ConnectorConfiguration configuration;
    /**
     * Proxy settings kept after construction because getBusinessService adds a Proxy-Authorization
     * header from them on every call, not only at start-up.
     */
    private ProxyConfiguration proxyConfiguration;
    /**
     * Request signer built from the private and public key files; getBusinessService passes it to
     * a new SecurityHandler on each port it creates.
     */
    private SignatureAuth auth;
    /**
     * All traffic logging goes to the "net" logger; the constructor turns off additivity so these
     * lines are not repeated by parent loggers' appenders.
     */
    private Logger log = Logger.getLogger("net");
    /**
     * Point number parsed from the "point" parameter and written into every PackageHeader by
     * createHeader.
     */
    private int point;
    /**
     * Holds every known server address; each call asks it for the address to use and then reports
     * success (false) or failure (true) for that address through updateState.
     */
    private AddressSelector<ServerAddress> addressSelector;
    private static final String PATH = "/ws2/BusinessService";
    /**
     * Query prefix for downloadImage; the image name is appended directly after "img=".
     */
    private static final String IMAGE_PATH = "/server/simages?img=";
    /**
     * Query prefix for downloadFile; the file name is appended directly after "file=".
     */
    private static final String FILE_PATH = "/server/sfiles?file=";
    /**
     * Proxy credentials returned by the default Authenticator installed in the constructor; they
     * stay null when proxy authentication is off.
     */
    private PasswordAuthentication proxyAuth;
/**
 * Sticky ping mode: false means ping tries http first. Once an http ping fails and an https ping
 * succeeds, it becomes true and stays true for this instance. checkServerAddresses reads it but
 * never changes it.
 */
private boolean useHttpsPing;
    /**
     * Source of the terminal state whose error code createHeader puts into each request header;
     * the constructor rejects null.
     */
    private AppStateWatcher stateWatcher;
    public static final String tmp = "/u3+7QAAAAIAAAABAAAAAgANc29mdCBsb2dpYyBjYQAAARtN7GFbAAVYLjUwOQAABJYwggSSMIIDeqADAgECAgkAp8csqJnLMqYwDQYJKoZIhvcNAQEFBQAwgYwxCzAJBgNVBAYTAlJVMQ4wDAYDVQQIEwVBbHRhaTEQMA4GA1UEBxMHQmFybmF1bDETMBEGA1UEChMKU29mdCBMb2dpYzELMAkGA1UECxMCSVQxFjAUBgNVBAMTDVNvZnQgTG9naWMgQ0ExITAfBgkqhkiG9w0BCQEWEmluZm9Ac29mdC1sb2dpYy5ydTAeFw0wODA3MjMwMzEzMjlaFw0yODA3MTgwMzEzMjlaMIGMMQswCQYDVQQGEwJSVTEOMAwGA1UECBMFQWx0YWkxEDAOBgNVBAcTB0Jhcm5hdWwxEzARBgNVBAoTClNvZnQgTG9naWMxCzAJBgNVBAsTAklUMRYwFAYDVQQDEw1Tb2Z0IExvZ2ljIENBMSEwHwYJKoZIhvcNAQkBFhJpbmZvQHNvZnQtbG9naWMucnUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDRQmNLYYb5bdexVYNxvTTQxtGoD3InQWII0nyQlwrb+KY0UxQ5sCR7AfCpzuJv/0bs7ONgwfKOXsnj6qwfNSyRIaPQeZ968p1LnFHpvGVcYZnPEDG9A2KlzG4fYZnA+sHXi/shHuJLGErKPFT9Fz4u0dLEURnGlwEN7wvpOMoillS1R8B76tOqv0u3jbNuK+BV9QSDZ+lq5kN+HjqYlZjNnA3Zp/Rz9LGoyq3qEz1X8oWCFeH4mffC6lCNdB8+wwh1ajjso1Gmlqv30yxlFGkAMTMTvv4QgLVgSyNQaDIvgo3FvOD5O4fXotN4lfCRWc5mbVFzTYwZ3/0NkURcfnoXAgMBAAGjgfQwgfEwHQYDVR0OBBYEFGjzUaj8TsLWC3Q7yMACYFnOW5BAMIHBBgNVHSMEgbkwgbaAFGjzUaj8TsLWC3Q7yMACYFnOW5BAoYGSpIGPMIGMMQswCQYDVQQGEwJSVTEOMAwGA1UECBMFQWx0YWkxEDAOBgNVBAcTB0Jhcm5hdWwxEzARBgNVBAoTClNvZnQgTG9naWMxCzAJBgNVBAsTAklUMRYwFAYDVQQDEw1Tb2Z0IExvZ2ljIENBMSEwHwYJKoZIhvcNAQkBFhJpbmZvQHNvZnQtbG9naWMucnWCCQCnxyyomcsypjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCyrTuMvWTtrLMkiuTnpGmFeLt/O3QtJpmKLGzGyY4Cb9XoOSx+PL259cvvYCv51+47q1NjhVE/k4mLTh444h9+7P6k6pvNewNmzAXxEUhO44yi/swAiNc4h26GLz/MqOZyYmiglKVXWLcgtHBukwWcTkU7SMWV5vUiJCBvU4lMpbfuuY15x7+S1H2VQ4t8Ph5lIsxWYLn+OL9IzH5lAtgbS6YS+gNMWW8QjtMjgTVPgkOtfV8x1i2fU/X3EPeiwlhH1URVRCd9DNjaXjMGWaydKIqb8VIzQ0P/OTmdlvKz9Vx+XvK2qACphN2i+WbL4l+R2L6iKZumr3dWbquDotZGENMMz4Og0SqQQTEkEwvdY0pY1uo=";

    /**
     * Validates configuration, sets up proxy and authentication, reads the key files, and collects
     * server addresses. Any missing or malformed required setting ends in
     * ConnectorConfigurationException. Fields are assigned before the null checks, so the checks
     * only guard later steps.
     */
    public WSConnector(ConnectorConfiguration configuration, ProxyConfiguration proxy, AppStateWatcher stateWatcher) throws ConnectorConfigurationException
    {
        // Must run before any logging here so the constructor's own messages already stay out of
        // parent appenders.
        log.setAdditivity(false);
        this.configuration = configuration;
        this.proxyConfiguration = proxy;
this.stateWatcher=stateWatcher;
        // Created before validation so the field is never null, even though a failed constructor
        // leaves no usable object.
        this.addressSelector = new AddressSelector<>();


        // Checked before the first getParams call; otherwise a null configuration would surface as
        // a NullPointerException instead of a clear configuration error.
        if (configuration == null)
        {
            throw new ConnectorConfigurationException("Конфигурация коннектора не найдена");
        }
        // Checked before proxy.isUseProxy is called below, for the same reason.
        if (proxy == null)
        {
            throw new ConnectorConfigurationException("Конфигурация proxy не найдена");
        }

        // Only presence is tested here; the value's format is checked later when it is parsed.
        if (configuration.getParams().get("point") == null)
        {
            throw new ConnectorConfigurationException("Не найден номер точки!");
        }
        if(stateWatcher==null)
        {
            throw new ConnectorConfigurationException("StateWatcher не задан");
        }

        log.info("proxy111=" + SystemProp.getHttpProxyHost());


        // Proxy properties are cleared first so that a connector built with the proxy off does not
        // inherit host and port values left in the JVM by an earlier configuration.
        System.setProperty("proxySet", "false");

        System.getProperties().remove("http.proxyHost");
        System.getProperties().remove("https.proxyHost");
        System.getProperties().remove("http.proxyPort");
        System.getProperties().remove("https.proxyPort");

        log.info("proxy=" + proxy);
        // The proxy is enabled only when it is switched on and both host and port are present;
        // otherwise the cleared properties leave connections direct.
        if (proxy.isUseProxy() && proxy.getProxyHost() != null && proxy.getProxyPort() != null) {
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", proxy.getProxyHost());
            System.setProperty("https.proxyHost", proxy.getProxyHost());
            System.setProperty("http.proxyPort", proxy.getProxyPort());
            System.setProperty("https.proxyPort", proxy.getProxyPort());
            // Credentials are installed only when auth is switched on and both user and password
            // are non-null; a missing password leaves proxyAuth null and no Authenticator set.
            if (proxyConfiguration.isAuthProxy() && proxyConfiguration.getProxyUser() != null && proxyConfiguration.getProxyPassword() != null) {
                proxyAuth = new PasswordAuthentication(proxy.getProxyUser(), proxy.getProxyPassword().toCharArray());
                // Replaces the JVM-wide default Authenticator, so every HttpURLConnection in the
                // process, including the downloads below, can get these proxy credentials.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Answers only proxy challenges; a challenge from the target server gets
                        // null, so server credentials are never leaked to it.
                        if (getRequestorType() == Authenticator.RequestorType.PROXY) {
                            return proxyAuth;
                        }
                        return null;
                    }
                });
            }
        }

        try
        {
            // Any parse failure becomes a configuration error, e.g. "12a" or an out-of-int-range
            // number. The raw NumberFormatException is not rethrown.
            point = Integer.parseInt(configuration.getParams().get("point"));
        }
        catch (Exception e)
        {
            throw new ConnectorConfigurationException("Не верный формат номера точки!");
        }

        // Both key paths must be set before either file is read; one missing path fails with a
        // single message for both.
        if (configuration.getParams().get("private-key") == null || configuration.getParams().get("public-key") == null)
        {
            throw new ConnectorConfigurationException("Не найдены ключи для подключения!");
        }

        // читаем ключи
        String priv = null;
        String pub = null;

        try
        {
            // Reads both files in full; a failure on either, such as a missing file, is wrapped as
            // a configuration error with the original cause.
            priv = FileUtil.readFile(new File(configuration.getParams().get("private-key")));
            pub = FileUtil.readFile(new File(configuration.getParams().get("public-key")));
        }
        catch (Exception ex)
        {
            throw new ConnectorConfigurationException(ex);
        }

        // создаем аутентификацию запросов
        try
        {
            // Key parsing happens here once; a key that SignatureAuth rejects stops construction
            // rather than failing later on each request.
            auth = new SignatureAuth(priv, pub);
        }
        catch (BasicSecurityException ex)
        {
            throw new ConnectorConfigurationException(ex);
        }

        // пробуем загрузить адреса из справочника
        ServerAddress addresses[] = null;

        try
        {
            // Addresses from the reference data take priority; the server/port settings below are
            // only a fallback when the reference returns none.
            addresses = ReferenceManager.getInstance().getServerAddresses();
        }
        catch (ReferenceException re)
        {
            throw new ConnectorConfigurationException(re);
        }

        // Both null and an empty array fall back to configuration. In that case server, port and
        // scheme must all be present, though scheme is only checked here and used later by the
        // download methods.
        if (addresses == null || addresses.length == 0)
        {
            if (configuration.getParams().get("server") == null || configuration.getParams().get("port") == null
                    || configuration.getParams().get("scheme") == null)
            {
                throw new ConnectorConfigurationException("Не заданы настройки сервера");
            }
            else
            {
                // Zero means "no plain-http port". getBusinessService then switches http calls to
                // https on the main port.
                int httpPort = 0;

                try
                {
                    if (configuration.getParams().get("http-port") != null)
                    {
                        // A malformed http-port is ignored by the empty catch, so "80x" leaves
                        // httpPort at 0 and http traffic moves to https.
                        httpPort = Integer.parseInt(configuration.getParams().get("http-port"));
                    }
                }
                catch (Exception e)
                {
                }

                addresses = new ServerAddress[1];
                // Unlike http-port, an invalid "port" is not caught here. Its
                // NumberFormatException leaves the constructor unchecked rather than as a
                // configuration error.
                addresses[0] = new ServerAddress(configuration.getParams().get("server"), Integer.parseInt(configuration.getParams().get("port")), httpPort);
            }
        }

        // Order of addition follows the reference array or the single fallback; which address is
        // handed out first is decided inside AddressSelector.
        for (ServerAddress serverAddress : addresses)
        {
            log.info("Добавляем адрес : " + serverAddress);
            addressSelector.addAddress(serverAddress);
        }

        // тайм-аут соединения

        if (configuration.getParams().get("timeout") != null)
        {
            log.info("Установлен таймаут соединения : " + configuration.getParams().get("timeout"));
            // These JDK properties take milliseconds and apply to every URLConnection in the JVM,
            // so "30000" means a 30 s connect and read limit for all of them.
            System.setProperty("sun.net.client.defaultConnectTimeout", configuration.getParams().get("timeout"));
            System.setProperty("sun.net.client.defaultReadTimeout", configuration.getParams().get("timeout"));
        }
    }

    /**
     * Builds a new port on every call instead of caching one. The WSDL is loaded from the
     * classpath resource beside this class, the signing handler is attached, timeouts, gzip
     * headers, proxy auth and SSL are set, and the endpoint is pointed at the given address. A
     * non-numeric timeout throws NumberFormatException here, which callers treat as a failure of
     * the address.
     */
    private BusinessService getBusinessService(ServerAddress serverAddress, String scheme) throws ConnectorException
    {
        // A new handler per port keeps one port's signing separate from another's, while all share
        // the same SignatureAuth.
        SecurityHandler handler = new SecurityHandler(auth);

        BusinessServiceService serviceFactory = new BusinessServiceService(getClass().getResource("BusinessService.wsdl"));
        BusinessService service = serviceFactory.getBusinessServicePort();

        // JAX-WS returns a copy of the handler chain, so adding to it has no effect until the list
        // is passed back with setHandlerChain below.
        @SuppressWarnings("unchecked") List<Handler> list = ((BindingProvider) service).getBinding().getHandlerChain();
        list.add(handler);

        ((BindingProvider) service).getBinding().setHandlerChain(list);

        // Both the JDK-bundled and the standalone JAX-WS RI property names are set, so the timeout
        // applies whichever runtime is on the classpath; values are milliseconds.
        if (configuration.getParams().get("timeout") != null)
        {
            ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.connect.timeout", new Integer(configuration.getParams().get("timeout")));
            ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.request.timeout", new Integer(configuration.getParams().get("timeout")));
            ((BindingProvider) service).getRequestContext().put("com.sun.xml.ws.connect.timeout", new Integer(configuration.getParams().get("timeout")));
            ((BindingProvider) service).getRequestContext().put("com.sun.xml.ws.request.timeout", new Integer(configuration.getParams().get("timeout")));
            log.info("Установлен таймаут: " + new Integer(configuration.getParams().get("timeout")));
        }

        // включаем поддержку gzip

        Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
        // Headers go in through the standard request-headers context key. Content-Encoding asks
        // the transport to send the request body gzip-compressed, and Accept-Encoding lets the
        // reply come back compressed.
        httpHeaders.put("Accept-Encoding", Collections.singletonList("gzip"));
        httpHeaders.put("Content-Encoding", Collections.singletonList("gzip"));

        // авторизация на прокси

        if (proxyConfiguration.isAuthProxy() && proxyConfiguration.getProxyUser() != null && proxyConfiguration.getProxyPassword() != null)
        {
            // Builds Basic auth by hand because a SOAP call over a proxy may not consult the
            // Authenticator. With user "u" and password "p", "u:p" encodes to "dTpw", sent as
            // "Basic dTpw". getBytes uses the platform charset, so non-ASCII credentials depend on
            // it.
            String encoded = new String(Base64.encodeBase64((proxyConfiguration.getProxyUser() + ":"+ proxyConfiguration.getProxyPassword()).getBytes()));
            httpHeaders.put("Proxy-Authorization", Collections.singletonList("Basic " + encoded));
        }

        ((BindingProvider) service).getRequestContext().put("javax.xml.ws.http.request.headers", httpHeaders);

        // если задан http, но нет http порта

        String s = scheme;

        if (s.equals("http") && serverAddress.getHttpPort() == 0)
        {
            s = "https";
        }

        int port = serverAddress.getPort();

        if (s.equals("http"))
        {
            port = serverAddress.getHttpPort();
        }

        // ssl

        if (s.equals("https"))
        {
            // The custom socket factory and hostname verifier are set under both runtimes'
            // property names; a failure to build them aborts the call as ConnectorException before
            // any request is sent.
            try
            {
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory", SSLSocketFactory.getFactory());
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.internal.ws.transport.https.client.hostname.verifier", SSLSocketFactory.getVerifier());
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", SSLSocketFactory.getFactory());
                ((BindingProvider) service).getRequestContext().put("com.sun.xml.ws.transport.https.client.hostname.verifier", SSLSocketFactory.getVerifier());
            }
            catch (BasicSecurityException ex)
            {
                throw new ConnectorException(ex);
            }
        }



        ((BindingProvider) service).getRequestContext().put("javax.xml.ws.service.endpoint.address", s + "://" + serverAddress.getIp() + ":" + port + PATH);
        // The full endpoint is logged on each port creation, which is once per call.
        log.info("URL для отправки: " + s + "://" + serverAddress.getIp() + ":" + port + PATH);

        return service;
    }

    /**
     * Sends a batch of events and returns the service's boolean answer. It shows the pattern most
     * methods follow: take an address, build a header, choose the scheme from point options, call,
     * then report status, reference version and remote status, and mark the address good. Failures
     * are sorted by type, and every failure leaves as ConnectorException.
     */
    @Override
    public boolean sendEvents(Event[] event) throws ConnectorException
    {
        // The address is fetched before the try so every catch block can report the failure
        // against the same address that was used.
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            EventRequest request = new EventRequest();
            request.setEvents(event);
            // The header travels as an in-out holder; after the call holder.value holds the
            // server's reply header, which is where reference version, remote status and server
            // date are read from.
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";
            // https is the default. Only point options with transport Http or
            // HttpWithoutOperations select http. A ReferenceException while reading them is logged
            // and the call proceeds over https rather than failing.
            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            // Runs the remote call. If it throws, none of the success notifications below run, so
            // the address and status are never marked good for a failed call.
            boolean result = service.events(request, holder);

            // убираем ошибку

            notifyStatus(false);
            // These values come from the reply header, not from the one sent, because the JAX-WS
            // call replaced holder.value.
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            notifyStatus(true);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            // генерим исключение

            log.error("Web service exception, error count " + addressSelector.getErrorCount(serverAddress));
            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            notifyStatus(true);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Same flow as sendEvents, for device statuses via statusesNg. The scheme follows point
     * options, and the boolean comes from the server.
     */
    @Override
    public boolean sendStatuses(DeviceStatus[] deviceStatus) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            DeviceStatusRequest request = new DeviceStatusRequest();
            request.setStatuses(deviceStatus);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";
            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            // The stub call's result is returned as is; reference version and remote status are
            // taken from the reply header before returning.
            boolean result = service.statusesNg(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            // Server faults pass through unchanged in status; only the message is logged, without
            // a stack trace.
            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            // In this method the address is marked before the global status, the reverse of
            // sendEvents; both end in the same state.
            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts each DeviceInfo into a DeviceInfoStub field by field, then sends the array via
     * infosNg over the scheme chosen from point options.
     */
    @Override
    public boolean sendDeviceInfo(DeviceInfo[] deviceInfos) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            DeviceInfoRequest request = new DeviceInfoRequest();

            // Output array has the same length and order as the input. A null input array throws
            // NullPointerException, which the generic catch treats as a failure of the address.
            DeviceInfoStub[] stubs = new DeviceInfoStub[deviceInfos.length];

            for (int i = 0; i < deviceInfos.length; i++)
            {
                // The device class is boxed with Short.valueOf, so whatever getDeviceClass returns
                // must fit a short. Every other field is copied in constructor order.
                stubs[i] = new DeviceInfoStub(Short.valueOf(deviceInfos[i].getDeviceClass()), deviceInfos[i].getDeviceType(),
                        deviceInfos[i].getVendor(), deviceInfos[i].getModel(), deviceInfos[i].getSerial(), deviceInfos[i].getPort(),
                        deviceInfos[i].getFirmware(), deviceInfos[i].getFirmware1(), deviceInfos[i].getFirmware2(), deviceInfos[i].getProto(),
                        deviceInfos[i].getInfo(), deviceInfos[i].isHasUpdate(), deviceInfos[i].getUpdateInfo());
            }

            request.setDeviceInfos(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";
            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.infosNg(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends money collections via moneyCollectionNg. Each collection's keeper is rebuilt as a
     * KeeperStub holding the sum, cash-back cards and cash units with their counts. Unlike most
     * senders, this always uses https.
     */
    @Override
    public boolean sendMoneyCollection(MoneyCollection[] moneyCollection) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            MoneyCollectionRequest request = new MoneyCollectionRequest();

            MoneyCollectionStub[] stubs = new MoneyCollectionStub[moneyCollection.length];

            for (int i = 0; i < moneyCollection.length; i++)
            {
                // A fresh stub keeper per collection; its card list and unit map are filled
                // through the live collections returned by its getters.
                KeeperStub keeper = new KeeperStub();

                // Adding to these returned collections fills the stub only if KeeperStub's getters
                // return its own mutable collections, which this code relies on since it never
                // sets them back.
                List<CashBackCardStub> cbcStubs = keeper.getCashBackCards();
                Map<CashUnitStub, Integer> cuStubs = keeper.getCashUnits();

                keeper.setSum(moneyCollection[i].getKeeper().getSum());

                for (CashBackCard cbc : moneyCollection[i].getKeeper().getCashBackCards())
                {
                    cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
                }

                for (CashUnit cu : moneyCollection[i].getKeeper().getCashUnits().keySet())
                {
                    // Each unit maps to its count, e.g. a unit with count 3 becomes one
                    // CashUnitStub key with value 3.
                    cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), moneyCollection[i].getKeeper().getCashUnits().get(cu));
                }

                // The menu user is optional: null sends a null id. A present user's id must fit a
                // short, as must the device class code.
                stubs[i] = new MoneyCollectionStub(moneyCollection[i].getId(), moneyCollection[i].getDate(),
                        Short.valueOf(moneyCollection[i].getDeviceClass().getCode()),
                        moneyCollection[i].getMenuUser() == null ? null : Short.valueOf(moneyCollection[i].getMenuUser().getId()),
                        keeper);

                stubs[i].setPayout(moneyCollection[i].isPayout());
            }

            request.setMoneyCollections(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            BusinessService service = getBusinessService(serverAddress, "https");// инкассации всегда по https
            // Sent over https whatever the point's transport type, so http-only settings never
            // apply to collections.
            boolean result = service.moneyCollectionNg(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends validator statistics as they are via statisticsNg. The scheme follows point options;
     * the flow is otherwise the same as sendEvents.
     */
    @Override
    public boolean sendStatistics(Statistics[] statistics) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            StatisticsRequest request = new StatisticsRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re, re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            // The boolean from the server is returned unchanged after the success notifications.
            boolean result = service.statisticsNg(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }


    /**
     * Sends advertisement statistics via advStatistic. The request class is from the reference
     * package and takes the array as is.
     */
    @Override
    public boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            AdvStatisticRequest request = new AdvStatisticRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re, re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            // Result handling matches the other senders: header values are reported and the
            // address is marked good before returning.
            boolean result = service.advStatistic(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a batch of payment operations via operations. Each one is converted by
     * getOperationStub. The transport is always https, so point options are not consulted even
     * when they select http.
     */
    @Override
    public boolean process(Operation[] operations) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            OperationRequest request = new OperationRequest();

            // Stubs keep input order; a conversion error on any element, e.g. a null service,
            // aborts the whole batch through the generic catch.
            OperationStub[] stubs = new OperationStub[operations.length];

            for (int i = 0; i < operations.length; i++)
            {
                stubs[i] = getOperationStub(operations[i]);
            }

            request.setOperations(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";
            BusinessService service = getBusinessService(serverAddress, scheme);
            // No scheme lookup here, unlike the status senders, so a point set to
            // HttpWithoutOperations still sends operations over https.
            boolean result = service.operations(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Same as process(Operation[]) but calls operationsWithResult and returns the per-operation
     * states from the reply.
     */
    @Override
    public OperationState[] processWithResult(Operation[] operations) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            OperationRequest request = new OperationRequest();

            OperationStub[] stubs = new OperationStub[operations.length];

            for (int i = 0; i < operations.length; i++)
            {
                stubs[i] = getOperationStub(operations[i]);
            }

            request.setOperations(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";
            BusinessService service = getBusinessService(serverAddress, scheme);
            // The returned OperationResult itself must not be null, since getResults is called on
            // it below; a null reply would end in the generic catch.
            OperationResult result = service.operationsWithResult(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат, вместо null - пустой массив

            return result.getResults() == null ? new OperationState[0] : result.getResults();
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a single operation via operation over https and returns the server's ProcessingResult
     * unchanged.
     */
    @Override
    public ProcessingResult process(Operation operation) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            // Conversion happens inside the try so a malformed operation is reported as
            // ConnectorException and counted against the address.
            OperationStub  request = getOperationStub(operation);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";
            BusinessService service = getBusinessService(serverAddress, scheme);
            ProcessingResult result = service.operation(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Requests activation of a cash-back card by pin, sums and activation number, always over
     * https, and returns the server's ActivationResult.
     */
    @Override
    public ActivationResult acivateCashBackCard(String pin, Sum sum, Sum maxSum, int activationNumber) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            // Both sums and the activation number go straight into the request object without
            // checks here.
            ActivationRequest request = new ActivationRequest(pin, sum, maxSum, activationNumber);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            BusinessService service = getBusinessService(serverAddress, "https"); // активация всегда по https
            ActivationResult result = service.activation(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a form for a service to be verified and returns the server's VerifyResult. The scheme
     * is chosen from point options; forceVerify delegates here.
     */
    @Override
    public VerifyResult verify(Service s, Map<String, String> form) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            PackageHeader header = createHeader();

            VerifyRequest request = new VerifyRequest();
            request.setForm(form);
            // Only the service id is sent, not the whole Service; a null service throws
            // NullPointerException before any request is made.
            request.setIdService(s.getId());

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            VerifyResult result = service.verify(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches card goods for a service through cardGoods, scheme from point options, and returns
     * them as an array that is never null.
     */
    @Override
    public CardCover[] getCardCovers(Service s) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            PackageHeader header = createHeader();

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            // The service id is passed as a plain argument here rather than inside a request
            // object.
            CardGoodsResponse result = service.cardGoods(s.getId(), holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result.getGoods() == null ? new CardCover[0] : result.getGoods();
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a card payment over https as an operation stub plus the chosen card cover, and returns
     * the server's CardOperation.
     */
    @Override
    public CardOperation processCard(Operation payment, CardCover cardCover) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            // The payment is converted with getOperationStub, so its rules apply: a missing
            // commission is sent as id 1.
            CardRequest request = new CardRequest(getOperationStub(payment), cardCover);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            BusinessService service = getBusinessService(serverAddress, "https"); // оплата карт всегда по https
            CardOperation result = service.cards(request, holder);

            // убираем ошибку

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Confirms card sales over https. Each confirmation pairs the operation's stub with the card
     * operation's cid; the boolean comes from registerSales.
     */
    @Override
    public boolean registerSales(SaleConfirm[] confirms) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            PackageHeader header = createHeader();
            SalesConfirmRequest request = new SalesConfirmRequest();

            SalesConfirmStub[] stubs = new SalesConfirmStub[confirms.length];

            for (int i = 0; i < confirms.length; i++)
            {
                // A confirm whose card operation is null throws NullPointerException here, so the
                // whole batch fails in the generic catch and counts against the address.
                stubs[i] = new SalesConfirmStub(getOperationStub(confirms[i].getOperation()), confirms[i].getCardOperation().getCid());
            }

            request.setConfirms(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            BusinessService service = getBusinessService(serverAddress, "https");// регистрация всегда по https
            boolean result = service.registerSales(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Downloads the full reference set and rebuilds it as a References object. Plain fields are
     * copied, and point options, the menu tree, changed menu items and the BIN list are converted
     * from stubs. Banners are pushed through notifyBanners. The address is marked good only after
     * all conversion succeeds, so a conversion error counts against it.
     */
    @Override
    public References getReferences() throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);
            // The result is dereferenced right away; a null reply becomes NullPointerException in
            // the generic catch.
            ReferencesStub result = service.references(0, holder);

            // убираем ошибку

            notifyStatus(false);

            // заполняем справочники

            References ref = new References();
            ref.setVersion(result.getVersion());
            ref.setDealer(result.getDealer());
            ref.setPoint(result.getPoint());
            ref.setServiceOptions(result.getServiceOptions());
            ref.setMenuItemStates(result.getMenuItemStates());
            ref.setBanners(result.getBanners());
            ref.setMovies(result.getMovies());
            ref.setPromos(result.getPromo());
            ref.setBonuses(result.getBonus());
            ref.setCheckAdvs(result.getCheckAdvs());
            ref.setCommands(result.getCommands());
            ref.setAuth(result.getAuth());
           // Turns the two-character sequence backslash-n in email settings into real line breaks,
           // e.g. "a\nb" as typed text becomes two lines. Both auth and its settings may be null.
           if(ref.getAuth()!=null&& ref.getAuth().getEmailSettings()!=null)
           ref.getAuth().setEmailSettings(ref.getAuth().getEmailSettings().replace("\\n","\n"));
            ref.setUpdateOptions(result.getUpdateOptions());
            ref.setBank(result.getBank());
            ref.setPaymentSystem(result.getPaymentSystem());
            ref.setServerAddresses(result.getServerAddresses());
            ref.setServerUsers(result.getSecretMenuUsers());
            ref.setCurrencyRates(result.getCurrencyRates());
            ref.setProviderCurrencyRates(result.getProviderCurrencyRates());
            ref.setWeather(result.getWeather());
            ref.setFraudControlRules(WSHelper.creatFCRS(result.getFraudControlRules()));

            // Point options are rebuilt only when present; otherwise ref keeps whatever its
            // constructor gives it.
            if (result.getPointOptions() != null)
            {
                PointOptionsStub pos = result.getPointOptions();

                CashUnitStub stubs[] = pos.getUnits();
                CashUnit units[];

                // Both a null and an empty unit array become an empty CashUnit array, so
                // PointOptions never receives null units.
                if (stubs != null && stubs.length > 0)
                {
                    units = new CashUnit[stubs.length];

                    for (int i = 0; i < stubs.length; i++)
                    {
                        units[i] = new CashUnit(stubs[i].getId(), stubs[i].getNominal(), stubs[i].getType());
                    }
                }
                else
                {
                    units = new CashUnit[0];
                }

                // The constructor takes only the first fields; every later option is set one by
                // one on the object just stored in ref.
                ref.setPointOptions(new PointOptions(pos.getQueueSize(), pos.getQueueTimeout(), pos.getQueueScanTimeout(),
                        pos.isPlaySound(), units, pos.isShowCommission(), pos.isShowOutcome(), pos.isPaperWarning(), pos.getTransportType()));

                ref.getPointOptions().setBalanceTimeout(pos.getBalanceTimeout());
                ref.getPointOptions().setUseNightMode(pos.isUseNightMode());
                ref.getPointOptions().setLanguage(pos.getLanguage());
                ref.getPointOptions().setLanguages(pos.getLanguages());
                ref.getPointOptions().setCollectionStrategy(pos.getCollectionStrategy());
                ref.getPointOptions().setCollectionStrategy2(pos.getCollectionStrategy2());
                ref.getPointOptions().setWorkWithBrokenFiscal(pos.isWorkWithBrokenFiscal());
                ref.getPointOptions().setUseFiscalDepartments(pos.isUseFiscalDepartments());
                ref.getPointOptions().setCheckRender(pos.getCheckRender());
                ref.getPointOptions().setInkassRender(pos.getInkassRender());
                ref.getPointOptions().setDisconnectTimeout(pos.getDisconnectTimeout());
                ref.getPointOptions().setConnectTimeout(pos.getConnectTimeout());
                ref.getPointOptions().setRebootTimeout(pos.getRebootTimeout());
                ref.getPointOptions().setGuiMenuTimeout(pos.getGuiMenuTimeout());
                ref.getPointOptions().setGuiProcessTimeout(pos.getGuiProcessTimeout());
                ref.getPointOptions().setMaxPackageSize(pos.getMaxPackageSize());
                ref.getPointOptions().setShowCashback(pos.isShowCashback());
                ref.getPointOptions().setCheckTouchScreen(pos.isCheckTouchScreen());
                ref.getPointOptions().setPrintZreportWhileBufferIsFull(pos.isPrintZreportWhileBufferIsFull());
                ref.getPointOptions().setPrintZreportWhileBufferIsNotSupported(pos.isPrintZreportWhileBufferIsNotSupported());
                ref.getPointOptions().setChangeCoinLimit(pos.getChangeCoinLimit());
                ref.getPointOptions().setChangeRestLimit(pos.getChangeRestLimit());
                ref.getPointOptions().setChangeRestPercent(pos.getChangeRestPercent());
                ref.getPointOptions().setNotConnectedMinute(pos.getNotConnectedMinute());
                ref.getPointOptions().setNotConnectedTry(pos.getNotConnectedTry());
                ref.getPointOptions().setNotPaymentRebootTimeout(pos.getNotPaymentRebootTimeout());
                ref.getPointOptions().setLockingActions(pos.getLockingActions());
                // Cash unit profiles are built by WSHelper.createCUP, which is also used for menu
                // items below.
                ref.getPointOptions().setCashUnitProfile(WSHelper.createCUP(pos.getCashUnitProfile()));
            }

            MenuStub menuStub = result.getMenuItems();

            // A missing menu is stored as null explicitly, so callers see the absence.
            if (menuStub == null)
            {
                ref.setMenu(null);
            }
            else
            {
                Menu menu = new Menu();

                menu.setIclass(menuStub.getIclass());
                menu.setIface(menuStub.getIface());
                menu.setMenuDesign(menuStub.getMenuDesign());
                menu.setScreenType(menuStub.getScreenType());

                // Top-level service types are built here and filled by loadChildTypes, which walks
                // the nested types recursively; a null types array leaves the menu's types unset.
                if (menuStub.getTypes() != null)
                {
                    ServiceType st[] = new ServiceType[menuStub.getTypes().length];

                    int i = 0;
                    for (ServiceTypeStub sts : menuStub.getTypes())
                    {
                        st[i] = new ServiceType();
                        
                        loadChildTypes(st[i], sts);

                        i++;
                    }

                    menu.setTypes(st);
                }

                Integer flags = menuStub.getFlags();

                // Flags are set only when the server sent them, so the Menu keeps its own default
                // otherwise.
                if (flags != null)
                {
                    menu.setFlags(flags);
                }

                menu.setAutoassignFreeHotkeys(menuStub.getAutoassignFreeHotkeys());

                ref.setMenu(menu);
            }

            ref.setPersonalNumbers(result.getPersonalNumbers());

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());

            if (ref.getBanners() != null && ref.getBanners().length > 0)
            {
                notifyBanners(ref.getBanners());
            }

            if (ref.getMovies() != null && ref.getMovies().length > 0)
            {
                notifyBanners(ref.getBanners());
            }

            // Changed menu items are converted with the same field mapping as loadChildTypes uses
            // for menu items; an empty or null list leaves ref's changed items unset.
            if (result.getChanged() != null && result.getChanged().length > 0)
            {
                MenuItem[] changed = new MenuItem[result.getChanged().length];
                MenuItemStub src;

                for (int j = 0; j < result.getChanged().length; j++)
                {
                    src = result.getChanged()[j];

                    changed[j] = new MenuItem();
                    changed[j].setIdMenuItem(src.getIdMenuItem());
                    changed[j].setCommission(src.getCommission());
                    changed[j].setHotKey(src.isHotKey());
                    changed[j].setHotkeyPosition(src.getHotkeyPosition());
                    changed[j].setVerify(src.isVerify());
                    changed[j].setSpecialButton(src.isSpecialButton());
                    changed[j].setFlags(src.getFlags());
                    changed[j].setSortOrder(src.getSortOrder());
                    changed[j].setService(src.getService());
                    changed[j].setHideUnactive(src.isHideUnactive());
                    
                    // Units are copied only when present, so an item without units keeps a null
                    // unit array, unlike point options, which get an empty one.
                    if (src.getUnits() != null)
                    {
                        CashUnitStub stubs[] = src.getUnits();
                        CashUnit units[] = new CashUnit[stubs.length];

                        for (int k = 0; k < stubs.length; k++)
                        {
                            units[k] = new CashUnit(stubs[k].getId(), stubs[k].getNominal(), stubs[k].getType());
                        }

                        changed[j].setUnits(units);
                    }
                    
                    changed[j].setIgnoreMinMaxCommission(src.isIgnoreMinMaxCommission());
                    changed[j].setCashUnitProfile(WSHelper.createCUP(src.getCashUnitProfile()));
                    changed[j].setRate(src.getRate());
                }

                ref.setChanged(changed);
            }

            BINListStub binListStub = result.getBinList();

            // The BIN list is optional; when present its four parts are copied into a new BINList.
            if (binListStub != null)
            {
                BINList binList = new BINList(binListStub.getIin(), binListStub.getValid(), binListStub.getInvalid(), binListStub.getCapture());
                ref.setBinList(binList);
            }

            // Reached only after every conversion above succeeded.
            addressSelector.updateState(serverAddress, false);

            return ref;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Copies one service type stub into a ServiceType, including its menu group keys and menu
     * items, then recurses into child types. Any exception is logged and rethrown at each level,
     * so a failure deep in the tree is logged once per level on its way up.
     */
    public void loadChildTypes(ServiceType to, ServiceTypeStub from) throws Exception
    {
        try
        {
            to.setId(from.getId());
            to.setImage(from.getImage());
            to.setStyle(from.getStyle());
            to.setLangs(from.getLangs());
            to.setName(from.getName());
            to.setHotkeyPosition(from.getHotkeyPosition());
            to.setInvitation(from.getInvitation());
            to.setSortOrder(from.getSortOrder());
            to.setScreenType(from.getScreenType());
            to.setBlocked(from.getBlocked());
            to.setDesc(from.getDesc());
            to.setLabel(from.getLabel());
            to.setHidden(from.getHidden());
            
            List<MenuGroupKey> menuGroupKeys =  new ArrayList<>();
            // The group key list itself must not be null or the loop throws; individual null
            // entries are skipped.
            for(MenuGroupKeyStub mgkStub :from.getMenuGroupKeys()){
                if(mgkStub !=null){
                    menuGroupKeys.add(new MenuGroupKey(mgkStub.getIdMenuItem(),mgkStub.getHotkeyPosition()));
                }
            }
            to.setMenuGroupKeys(menuGroupKeys);

            // Starts with an empty array so a type with no menu items gets an empty array, not
            // null.
            MenuItem mItems[] = new MenuItem[0];

            if (from.getMenuItems() != null)
            {
                mItems = new MenuItem[from.getMenuItems().length];

                for (int j = 0; j < mItems.length; j++)
                {
                    MenuItemStub m = from.getMenuItems()[j];

                    mItems[j] = new MenuItem();
                    mItems[j].setIdMenuItem(m.getIdMenuItem());
                    mItems[j].setCommission(m.getCommission());
                    mItems[j].setHotKey(m.isHotKey());
                    mItems[j].setHotkeyPosition(m.getHotkeyPosition());
                    mItems[j].setVerify(m.isVerify());
                    mItems[j].setSpecialButton(m.isSpecialButton());
                    mItems[j].setFlags(m.getFlags());
                    mItems[j].setSortOrder(m.getSortOrder());
                    mItems[j].setService(m.getService());
                    // Schedules are copied here for items inside service types.
                    mItems[j].setSchedules(m.getSchedules());
                    mItems[j].setHideUnactive(m.isHideUnactive());

                    if (m.getUnits() != null)
                    {
                        CashUnitStub stubs[] = m.getUnits();
                        CashUnit units[] = new CashUnit[stubs.length];

                        for (int k = 0; k < stubs.length; k++)
                        {
                            units[k] = new CashUnit(stubs[k].getId(), stubs[k].getNominal(), stubs[k].getType());
                        }

                        mItems[j].setUnits(units);
                    }

                    mItems[j].setIgnoreMinMaxCommission(m.isIgnoreMinMaxCommission());
                    mItems[j].setCashUnitProfile(WSHelper.createCUP(m.getCashUnitProfile()));
                    mItems[j].setRate(m.getRate());
                }
            }

            to.setMenuItems(mItems);

            // Both a null and an empty child type array give an empty array. Recursion ends at
            // types without children, so depth equals the stub tree's depth.
            ServiceType st[] = new ServiceType[0];

            if (from.getTypes() != null && from.getTypes().length > 0)
            {
                st = new ServiceType[from.getTypes().length];

                int i = 0;
                for (ServiceTypeStub sts : from.getTypes())
                {
                    st[i] = new ServiceType();
                    loadChildTypes(st[i], sts);
                    i++;
                }
            }

            to.setTypes(st);
        }
        catch (Exception e)
        {
            log.error("",e);
            throw e;
        }
    }

    /**
     * Pings the current address and returns the server date. While useHttpsPing is false it tries
     * http first. For example, if http fails and https succeeds, the flag becomes true and later
     * pings go straight to https. If https also fails, its exception propagates and the flag stays
     * false, so the next ping tries http again.
     */
    @Override
    public Date ping() throws ConnectorException
    {
        // пока http доступен, пингуем по http; при ошибке переходим на https
        if(!useHttpsPing){
            try
            {
                return ping("http");
            }
            catch (Exception ex)
            {
                // The failed http attempt may already have marked the address as failing; a
                // successful https ping then marks it good again.
                Date date = ping("https");
                useHttpsPing = true;
                return date;
            }
        }
        else{
            return ping("https");
        }
    }

    /**
     * Pings the current address over the given scheme. On success it reports status and header
     * values, marks the address good and returns the server's date from the reply header.
     */
    public Date ping(String schema) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, schema);
            // The first argument is sent as the fixed value 1; the result is discarded, and only
            // the returned header matters.
            service.ping(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return holder.value.getServerDate();
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts an Operation into an OperationStub: the keeper with its cards and unit counts, the
     * change keeper when present, form data, input elements and identifiers. The operation's
     * keeper and service must not be null, or a NullPointerException reaches the caller's generic
     * catch.
     */
    private OperationStub getOperationStub(Operation operation)
    {
        OperationStub request = new OperationStub();
        request.setFeHash(operation.getFeHash());
        KeeperStub keeper = new KeeperStub();

        List<CashBackCardStub> cbcStubs = keeper.getCashBackCards();
        Map<CashUnitStub, Integer> cuStubs = keeper.getCashUnits();

        keeper.setSum(operation.getKeeper().getSum());

        for (CashBackCard cbc : operation.getKeeper().getCashBackCards())
        {
            cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
        }

        for (CashUnit cu : operation.getKeeper().getCashUnits().keySet())
        {
            cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getKeeper().getCashUnits().get(cu));
        }

        // Change is optional. The local collection references are pointed at the change keeper, so
        // the loops below fill the change, not the main keeper, which is already complete.
        if (operation.getChange() != null)
        {
            KeeperStub change = new KeeperStub();
            cbcStubs = change.getCashBackCards();
            cuStubs = change.getCashUnits();
            change.setSum(operation.getChange().getSum());
            request.setChange(change);

            for (CashBackCard cbc : operation.getChange().getCashBackCards())
            {
                cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
            }

            for (CashUnit cu : operation.getChange().getCashUnits().keySet())
            {
                cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getChange().getCashUnits().get(cu));
            }
        }

        request.setCheckNumber(operation.getCheckNumber());
        request.setDate(operation.getDate());
        request.setForm(operation.getForm());
        request.setViews(operation.getViews());
        request.setTitles(operation.getTitles());
        // Input elements are copied with tabs and line breaks removed; a null map stays null.
        request.setInputElements(inputElementsToStub(operation.getInputElements()));
        request.setPaymentTool(operation.getPaymentTool());
        request.setCashlessData(operation.getCashlessData());
        request.setFlags(operation.getFlags());
        request.setChangeDate(operation.getChangeDate());

        // A missing commission is sent as id 1 and logged as an error rather than stopping the
        // operation.
        if (operation.getCommission() == null)
        {
            request.setIdCommission(1);
            log.error("Не указана комиссия");
        }
        else
        {
            request.setIdCommission(operation.getCommission().getId());
        }

        request.setIdOperation(operation.getIdOperation());
        request.setIdService(operation.getService().getId());
        request.setKeeper(keeper);
        request.setPinCode(operation.getPinCode());
        request.setPinCodeNominal(operation.getPinCodeNominal());
        request.setSumResult(operation.getSumResult());

        return request;
    }

    


    /**
     * Downloads an image to a file from the configured scheme, server and port, not from the
     * selector's address. It uses default connection settings, so https relies on the JVM's
     * default socket factory. Network failures set the status to failing; file write failures do
     * not.
     */
    @Override
    public void downloadImage(String img, File whereToSave) throws ConnectorException
    {
        HttpURLConnection conn = null;

        try
        {
            URL url = new URL(configuration.getParams().get("scheme") + "://" + configuration.getParams().get("server") + ":" + configuration.getParams().get("port") + IMAGE_PATH + img);

            conn = (HttpURLConnection) url.openConnection();

            // getInputStream opens the connection and throws IOException on HTTP error codes,
            // which sets the failing status below.
            FileUtil.writeFile(whereToSave, conn.getInputStream());

            notifyStatus(false);

        }
        catch (IOException ex)
        {
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
        catch (FileUtilException ex)
        {
            throw new ConnectorException(ex);
        }
        finally
        {
            // Disconnect runs on success and failure alike, releasing the connection.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads a file from the configured server with a 40-second connect timeout and the custom
     * SSL factory for https, and unpacks gzip replies. Unlike downloadImage, it never calls
     * notifyStatus.
     */
    @Override
    public void downloadFile(String file, File whereToSave) throws ConnectorException
    {
        HttpURLConnection conn = null;

        try
        {
            URL url = new URL(configuration.getParams().get("scheme") + "://" + configuration.getParams().get("server") + ":" + configuration.getParams().get("port") + FILE_PATH + file);

            conn = (HttpURLConnection) url.openConnection();
            // 40000 ms is 40 seconds; only the connect phase is limited here, and the read phase
            // uses the JVM default set in the constructor.
            conn.setConnectTimeout(40000);
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                // Same factory and verifier as the SOAP ports, so https downloads trust the same
                // servers.
                https.setSSLSocketFactory(SSLSocketFactory.getFactory());
                https.setHostnameVerifier(SSLSocketFactory.getVerifier());
            }

            // Must be set before getHeaderField, which connects; request properties cannot be
            // changed once the connection is open.
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");

            String encoding = conn.getHeaderField("Content-Encoding");
            InputStream is = conn.getInputStream();

            // Only a gzip Content-Encoding is unwrapped; any other or missing encoding is written
            // to the file as received.
            if ((encoding != null) && encoding.equals("gzip")) {
                is = new GZIPInputStream(is);
            }
            FileUtil.writeFile(whereToSave, is);
        }
        catch (IOException ex)
        {

            throw new ConnectorException(ex);
        }
        catch (BasicSecurityException ex)
        {
            throw new ConnectorException(ex);
        }
        catch (FileUtilException ex)
        {
            throw new ConnectorException(ex);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the modem state object as is via modem, scheme from point options, and returns the
     * server's boolean.
     */
    @Override
    public boolean sendModemState(ModemState state) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.modem(state, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends network device descriptions via networks, scheme from point options, with the same
     * success and error reporting as the other senders.
     */
    @Override
    public boolean sendNetworkDevices(NetworkDevice[] devices) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            NetworkDeviceRequest request = new NetworkDeviceRequest();
            request.setDevices(devices);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.networks(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Confirms executed commands. Before sending, it strips carriage returns and line feeds from
     * each comment, e.g. "done\r\nok" becomes "doneok".
     */
    @Override
    public boolean commandConfirm(CommandResult[] commandResults) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            CommandResultRequest request = new CommandResultRequest();
            
            // Changes the caller's CommandResult objects in place; a null element in the array
            // throws and fails the whole call.
            for (CommandResult commandResult : commandResults)
            {
                if (commandResult.getComment() != null)
                {
                    commandResult.setComment(commandResult.getComment().replace("\r", "").replace("\n", ""));
                }
            }
            
            request.setCommands(commandResults);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.commands(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends demands via demand, scheme from point options, and returns the server's boolean.
     */
    @Override
    public boolean demand(Demand[] demands) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            DemandRequest request = new DemandRequest();
            request.setDemands(demands);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.demand(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Reports a space value as a plain int via space, scheme from point options.
     */
    @Override
    public boolean sendSpace(int space) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.space(space, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends jam information via jamm, scheme from point options; the flow is the same as the other
     * senders.
     */
    @Override
    public boolean sendJamm(JammInfo[] info) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            JammRequest request = new JammRequest();
            request.setInfos(info);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";
            
            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);

            boolean result = service.jamm(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends a generic form request for a service over https via orequest and returns the server's
     * RequestResult. The hyperReg and epa methods are built on this call.
     */
    @Override
    public RequestResult request(Service service, Map<String, String> form) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();

            RequestStub request = new RequestStub();
            request.setForm(form);
            // The service id goes in as sid; the form map is passed without being copied or
            // checked.
            request.setSid(service.getId());

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            BusinessService serv = getBusinessService(serverAddress, "https");// запросы всегда по https

            RequestResult result = serv.orequest(request, holder);

            // убираем ошибку

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Registers a person by sending their fields as a form with function "reg" through request,
     * and returns true only when the reply's error code is 0. Null person fields are stored as
     * null form values.
     */
    @Override
    public boolean hyperReg(Service sid, HyperKassaPerson person) throws ConnectorException
    {

        log.info("Запрос hyperReg");
        Map<String, String> form = new HashMap<>();
        form.put("function", "reg");
        form.put("mPhone", person.getmPhone());
        form.put("Fam", person.getFam());
        form.put("Name", person.getName());
        form.put("SName", person.getSname());
        form.put("KD", person.getKd());
        form.put("SD", person.getSd());
        form.put("ND", person.getNd());
        form.put("GD", person.getGd());
        form.put("DD", person.getDd());
        form.put("DR", person.getDr());
        form.put("MR", person.getMr());
        form.put("CS", person.getCs());
        form.put("AMR", person.getAmr());
        form.put("id1", "1");
        // Connection failures leave here as ConnectorException from request; only a delivered
        // reply reaches the error-code check.
        RequestResult resp = request(sid, form);
        return resp.getError() == 0;

    }

    /**
     * Sends a "check" request for a template and returns success with an id cut from the reply's
     * Tid field. A nonzero error gives HyperRegResult(false, null).
     */
    @Override
    public HyperRegResult hyperRegTemplate(Service sid, HyperKassaTemplate template) throws ConnectorException {
        log.info("Запрос hyperRegTemplate");
        Map<String, String> form = new HashMap<>();
        form.put("function", "check");
        form.put("mPhone", template.getmPhone());
        form.put("RCode", "601");
        form.put("id1", "1");
        // Joins bik, account and fio with ';' and appends ";number" only when number is non-empty:
        // "A","B","C" with a null number give "A;B;C", with "7" give "A;B;C;7".
        form.put("Params", template.getBik()+";"+template.getAccount()+";"+template.getFio()+(template.getNumber()==null|| template.getNumber().isEmpty()?"":";"+template.getNumber()));
        RequestResult resp = request(sid, form);
        HyperRegResult result = new HyperRegResult(false,null);
        if(resp.getError() == 0){
            // Takes characters 13 through 22, ten in all. A Tid shorter than 23 characters throws
            // StringIndexOutOfBoundsException and a missing Tid throws NullPointerException;
            // neither is wrapped as ConnectorException.
            result = new HyperRegResult(true, resp.getData().get("Tid").substring(13, 23));
        }
        return result;
    }


    //Запрос RequestAccessCode для ЕПА
    @Override
    public boolean epaRequestAccessCode(Service sid, long contextId) throws ConnectorException {
        // Sends method RequestAccessCode with the context id through request; success means error
        // code 0.
        log.info("Запрос requestAccessCode");
        Map<String, String> form = new HashMap<>();
        form.put("method", "RequestAccessCode");
        form.put("ContextId", Long.toString(contextId));
        form.put("id1", "1");
        RequestResult resp = request(sid, form);
        return resp.getError() == 0;
    }

    //Запрос changePlan для ЕПА
    @Override
    public boolean epaChangePlan(Service sid, long contextId, String password, long offerId) throws ConnectorException {
        // Sends ChangePlan with context, password and offer; numbers are sent as decimal strings
        // via Long.toString.
        log.info("Запрос changePlan");
        Map<String, String> form = new HashMap<>();
        form.put("method", "ChangePlan");
        form.put("ContextId", Long.toString(contextId));
        form.put("Password", password);
        form.put("OfferId", Long.toString(offerId));
        form.put("id1", "1");
        RequestResult resp = request(sid, form);
        return resp.getError() == 0;
    }

    //Запрос addService для ЕПА
    @Override
    public boolean epaAddService(Service sid, long contextId, String password, long offerId) throws ConnectorException {
        // Same form as epaChangePlan but with method AddService.
        log.info("Запрос addService");
        Map<String, String> form = new HashMap<>();
        form.put("method", "AddService");
        form.put("ContextId", Long.toString(contextId));
        form.put("Password", password);
        form.put("OfferId", Long.toString(offerId));
        form.put("id1", "1");
        RequestResult resp = request(sid, form);
        return resp.getError() == 0;
    }

    //Запрос getBalance для ЕПА
    @Override
    public BalanceResult epaGetBalance(Service sid, long contextId, String password) throws ConnectorException {
        // Asks for the balance. On error code 0 it parses "Balance.Value" as a double, so "12.50"
        // gives 12.5. A missing value makes Double.parseDouble throw NullPointerException. A
        // nonzero error gives false with 0.0.
        log.info("Запрос GetBalance");
        Map<String, String> form = new HashMap<>();
        form.put("method", "GetBalance");
        form.put("ContextId", Long.toString(contextId));
        form.put("Password", password);
        form.put("id1", "1");
        RequestResult resp = request(sid, form);
        if(resp.getError() == 0) {
            return new BalanceResult(true, Double.parseDouble(resp.getData().get("Balance.Value")));
        }
        return new BalanceResult(false, 0.0);
    }

    //Запрос IdentifySubscriber для ЕПА
    @Override
    public IdentifyResult epaIdentify(Service sid, String phone) throws ConnectorException {
        // Any nonzero error code means "not identified". Only code 0 goes down the parsing path.
        log.info("Запрос identify");
        // Sends IdentifySubscriber and, on success, rebuilds region, context id and offers from
        // flattened keys in the reply data.
        Map<String, String> form = new HashMap<>();
        form.put("method", "IdentifySubscriber");
        form.put("id1", "1");
        form.put("PhoneNumber", phone);
        RequestResult resp = request(sid, form);
        if(resp.getError() != 0) {
            return new IdentifyResult(false);
        } else {
            IdentifyResult result = new IdentifyResult(true);
            result.setRegion(resp.getData().get("Region.Name"));
            result.setContextId(Long.parseLong(resp.getData().get("ContextId")));
            // Keys are indexed paths. For example, Size "2" reads Region.Packages.0.* and
            // Region.Packages.1.*. Each package's Offers.Size gives how many Offers.j.* groups to
            // read. Any missing number throws NumberFormatException.
            int size = Integer.parseInt(resp.getData().get("Region.Packages.Size"));
            for (int i = 0; i < size; i++) {
                String type = resp.getData().get("Region.Packages." + i + ".Type");
                int offersSize = Integer.parseInt(resp.getData().get("Region.Packages." + i + ".Offers.Size"));
                List<Offer> offers = new ArrayList<Offer>(offersSize);
                for (int j = 0; j < offersSize; j++) {
                    Offer offer = new Offer(resp.getData().get("Region.Packages." + i + ".Offers." + j + ".Name"),
                            Integer.parseInt(resp.getData().get("Region.Packages." + i + ".Offers." + j + ".Id")),
                            Integer.parseInt(resp.getData().get("Region.Packages." + i + ".Offers." + j + ".Priority")),
                            resp.getData().get("Region.Packages." + i + ".Offers." + j + ".Descr"),
                            resp.getData().get("Region.Packages." + i + ".Offers." + j + ".Price"));
                    offers.add(offer);
                }
                // A package of type "Service" replaces the services list, and any other type
                // replaces the plans list. Two packages of the same type leave only the later
                // one's offers.
                if(type.equals("Service")){
                    result.setServices(offers);
                } else {
                    result.setPlans(offers);
                }
            }
            return result;
        }
    }

    /**
     * Asks for the balance of a person id via balance, scheme from point options, and returns the
     * long from the server.
     */
    @Override
    public long getBalance(short idPerson) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            long result = service.balance(idPerson, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches money collections via getCollectionsNg and rebuilds each as a MoneyCollection with a
     * Keeper, device class, date and no menu user. An empty or missing reply gives an empty array.
     */
    @Override
    public MoneyCollection[] getCollections() throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            // The first argument is the fixed value 1.
            MoneyCollectionResponse result = service.getCollectionsNg(1, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            if (result == null || result.getMoneyCollections() == null || result.getMoneyCollections().length == 0)
            {
                return new MoneyCollection[0];
            }

            MoneyCollection res[] = new MoneyCollection[result.getMoneyCollections().length];

            for (int i = 0; i < res.length; i++)
            {
                Keeper k = new Keeper();

                Map<CashUnitStub, Integer> cu = result.getMoneyCollections()[i].getKeeper().getCashUnits();

                // Counts are expanded into repeated addCash calls, e.g. a unit with count 3 is
                // added three times. A null count map throws and fails the call in the generic
                // catch.
                for (CashUnitStub cus : cu.keySet())
                {
                    CashUnit cahsUnit = new CashUnit(cus.getId(), cus.getNominal(), cus.getType());

                    for (int j = 0; j < cu.get(cus); j++)
                    {
                        k.addCash(cahsUnit);
                    }
                }

                res[i] = new MoneyCollection(
                        result.getMoneyCollections()[i].getId(),
                        k,
                        DeviceClass.getValueByCode(result.getMoneyCollections()[i].getDeviceClass()),
                        result.getMoneyCollections()[i].getDate(),
                        null);

                res[i].setDate(result.getMoneyCollections()[i].getDate());
            }

            return res;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Finds operations by point, check number, date, account and sum through the shared
     * findOperationRequest.
     */
    @Override
    public FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum)
            throws ConnectorException
    {
        FindOperationRequest req = new FindOperationRequest();
        req.setPoint(point);
        req.setAccount(account);
        req.setCheck(checkNumber);
        req.setDate(date);
        req.setSum(sum);
        
        return findOperationRequest(req);
    }
    
    /**
     * Finds operations by a string check number instead of point and numeric check; point and
     * check stay unset in the request.
     */
    @Override
    public FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum)
            throws ConnectorException
    {
        FindOperationRequest req = new FindOperationRequest();
        req.setBigCheck(bigCheckNumber);
        req.setAccount(account);
        req.setDate(date);
        req.setSum(sum);
        
        return findOperationRequest(req);
    }
    
    /**
     * Sends a prepared find request via getOperations, scheme from point options, and returns the
     * server's result unchanged.
     */
    private FindOperationResult findOperationRequest(FindOperationRequest req)
            throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            FindOperationResult result = service.getOperations(req, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Looks up a payer by form over https via payer and returns the server's PayerResponse.
     */
    @Override
    public PayerResponse getPayerId(Map<String, String> form) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            BusinessService serv = getBusinessService(serverAddress, "https");//для плательщика 
            PayerRequest pr = new PayerRequest();
            pr.setForm(form);
            // Sets field s to the fixed value 1 on every payer request.
            pr.setS(1);

            PayerResponse result = serv.payer(pr, holder);

            // убираем ошибку

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Fetches calculations for a payer over https via communal. It returns null when the reply has
     * no service group, so callers must handle null.
     */
    @Override
    public Calculation getCalculations(PayerId payerId) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            BusinessService serv = getBusinessService(serverAddress, "https");//для плательщика
            Calculation result = serv.communal(payerId, holder);


            // убираем ошибку

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result.getServiceGroup() == null ? null : result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }


    /**
     * Sends group operations via groupOperations. The scheme is https whenever any operation
     * carries a pin code. Otherwise it is http only for transport type Http; HttpWithoutOperations
     * keeps https here.
     */
    @Override
    public boolean processGroup(GroupOperation[] operations) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);
        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            GroupOperationRequest request = new GroupOperationRequest();

            GroupOperationStub[] stubs = new GroupOperationStub[operations.length];

            // One non-empty pin code anywhere in the batch forces https for the whole batch. A
            // null or empty pin does not count.
            boolean sslFlag = false;
            for (int i = 0; i < operations.length; i++)
            {
                stubs[i] = getGroupOperationStub(operations[i]);
                if(stubs[i].getPinCode() != null && ! stubs[i].getPinCode().isEmpty()) {
                    sslFlag =  true;
                }
            }

            request.setOperations(stubs);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            if(!sslFlag) {
                try
                {
                    PointOptions po = ReferenceManager.getInstance().getPointOptions();

                    // Narrower than the other methods' check: only TransportType.Http selects http
                    // for group operations.
                    if (po != null && po.getTransportType() == TransportType.Http)
                    {
                        scheme = "http";
                    }
                }
                catch (ReferenceException re)
                {
                    log.error(re, re);
                }
            }
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.groupOperations(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Converts a GroupOperation into a stub: the main keeper only, with no change keeper, plus
     * form data, commission and payment tool, and each child as a ChildOperationStub. A missing
     * commission is sent as id 1, as in getOperationStub.
     */
    private GroupOperationStub getGroupOperationStub(GroupOperation operation)
    {
        GroupOperationStub request = new GroupOperationStub();
        request.setFeHash(operation.getFeHash());
        KeeperStub keeper = new KeeperStub();

        List<CashBackCardStub> cbcStubs = keeper.getCashBackCards();
        Map<CashUnitStub, Integer> cuStubs = keeper.getCashUnits();

        keeper.setSum(operation.getKeeper().getSum());

        for (CashBackCard cbc : operation.getKeeper().getCashBackCards())
        {
            cbcStubs.add(new CashBackCardStub(cbc.getNominal(), cbc.getId(), cbc.getRef()));
        }

        for (CashUnit cu : operation.getKeeper().getCashUnits().keySet())
        {
            cuStubs.put(new CashUnitStub(cu.getNominal(), cu.getId(), cu.getType()), operation.getKeeper().getCashUnits().get(cu));
        }

        request.setCheckNumber(operation.getCheckNumber());
        request.setDate(operation.getDate());
        request.setForm(operation.getForm());
        request.setTitles(operation.getTitles());
        request.setViews(operation.getViews());
        request.setInputElements(inputElementsToStub(operation.getInputElements()));

        if (operation.getCommission() == null)
        {
            request.setIdCommission(1);
            log.error("Не указана комиссия");
        }
        else
        {
            request.setIdCommission(operation.getCommission().getId());
        }

        request.setIdOperation(operation.getIdOperation());
        request.setIdService(operation.getService().getId());
        request.setKeeper(keeper);
        request.setPinCode(operation.getPinCode());
        request.setSumResult(operation.getSumResult());
        request.setPaymentTool(operation.getPaymentTool());

        // The child list is optional. When absent, no childs are set on the stub rather than an
        // empty list.
        if(operation.getChildOperations() != null) {
            List<ChildOperationStub> childStubs = new ArrayList<>(operation.getChildOperations().size());

            for(ChildOperation child : operation.getChildOperations()) {
                // The child's service id is narrowed with a cast, so it must fit a short (up to
                // 32767); 40000 would become −25536.
                ChildOperationStub cs = new ChildOperationStub(
                        (short)child.getService().getId(), child.getSumOutcome(), child.getForm(), 
                        child.getCommission(), child.getIdOperation(), child.getCheckNumber());

                cs.setTitles(child.getTitles());
                cs.setViews(child.getViews());
                cs.setInputElements(inputElementsToStub(child.getInputElements()));

                childStubs.add(cs);
            }

            request.setChilds(childStubs);
        }

        return request;
    }

    /**
     * Sends network statistics via networkStatistics, scheme from point options.
     */
    @Override
    public boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            NetworkStatisticsRequest request = new NetworkStatisticsRequest();
            request.setStatistics(statistics);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.networkStatistics(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Adds the service number under "Request.Service" to the caller's map, changing it in place,
     * then delegates to getPayerId; e.g. service 5 adds "5".
     */
    @Override
    public PayerResponse getPayerId(Map<String, String> form, int service) throws ConnectorException
    {
        form.put("Request.Service", Integer.toString(service));
        return getPayerId(form);
    }

    /**
     * Reports cash-back card statuses via cbcStatus, scheme from point options.
     */
    @Override
    public boolean sendActivateStatus(CbcStatus[] status) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);

            // The request is built after the port, unlike most methods; a failure to build the
            // port therefore happens first.
            CbcStatusRequest req = new CbcStatusRequest();
            req.setStatuses(status);
            boolean result = service.cbcStatus(req, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Copies type and state from the domain UpdateState into the stub class of the same name and
     * sends it via updateState.
     */
    @Override
    public boolean sendUpdateState(UpdateState state) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            ru.torteza.srv.connector.ws.stub.UpdateState st = new ru.torteza.srv.connector.ws.stub.UpdateState();
            st.setType(state.getType());
            st.setState(state.getState());
            boolean result = service.updateState(st, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Requests a copy of an operation by id and pin and rebuilds the first operation in the reply
     * as an Operation, or returns null when the reply has none. The scheme comes from point
     * options.
     */
    @Override
    public Operation checkCopy(long idOperation, String pin) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            CheckCopyRequest ccr = new CheckCopyRequest();
            ccr.setIdOperation(idOperation);
            ccr.setPin(pin);
            OperationCopyResult result = service.checkCopy(ccr, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            if (result == null || result.getOperations() == null || result.getOperations().length == 0)
            {
                return null;
            }
            else
            {
                Operation res = new Operation();
                // Only the first operation is used; any further ones in the reply are ignored.
                OperationCopy r = result.getOperations()[0];
                res.setCheckNumber(r.getCheckNumber());
                res.setCommission(r.getCommission());
                res.setIdOperation(r.getIdOperation());
                res.setPinCode(r.getPinCode());
                res.setPinCodeNominal(r.getPinCodeNominal());
                res.setService(r.getService());
                res.setSumResult(r.getSumResult());
                res.setPoint(r.getPoint());
                res.setDealer(r.getDealer());
                res.setDate(r.getDate());

                KeeperStub ks = r.getKeeper();
                
                // A missing keeper leaves the new Operation's own keeper in place.
                if(ks != null) {
                    Keeper k = new Keeper();

                    if(ks.getCashBackCards() != null) {
                        for(CashBackCardStub cbc : ks.getCashBackCards()) {
                            // Cards are rebuilt from id and nominal only; the stub's ref is not
                            // copied back.
                            k.addCashBackCard(new CashBackCard(cbc.getId(), cbc.getNominal()));
                        }
                    }

                    if(ks.getCashUnits() != null) {
                        for(Map.Entry<CashUnitStub, Integer> cue : ks.getCashUnits().entrySet()) {
                            // Units whose count is null are skipped instead of added with zero.
                            if(cue.getValue() != null) {
                                k.addCash(new CashUnit(cue.getKey().getId(), cue.getKey().getNominal(), cue.getKey().getType()), cue.getValue());
                            }
                        }
                    }

                    res.setKeeper(k);
                }

                if(r.getForm() != null) {
                    // Values are merged into the maps the new Operation already exposes, so those
                    // getters must return non-null maps.
                    res.getForm().putAll(r.getForm());
                }

                if(r.getTitles() != null) {
                    res.getTitles().putAll(r.getTitles());
                }

                if(r.getViews() != null) {
                    res.getViews().putAll(r.getViews());
                }

                if(r.getInputElements() != null) {
                    // Input elements come back keyed by their key in reply order, through
                    // stubToInputElements.
                    res.getInputElements().putAll(stubToInputElements(r.getInputElements()));
                }

                return res;
            }
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Asks how many client payments match account, service, point, promo, sum and last payment
     * date, via clientPayments. A null point is sent as 0, and the service id is narrowed to
     * short.
     */
    @Override
    public int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            
            ClientPaymentRequest cpr = new ClientPaymentRequest();
            cpr.setAccount(account);
            cpr.setPoint(pointId == null ? (short) 0 : pointId.shortValue());
            cpr.setSid((short)serviceId);
            cpr.setIdPromo(promoId);
            cpr.setSum(sum);
            cpr.setLastPayment(lastPayment);
            
            int result = service.clientPayments(cpr, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Registers a bonus for an account via registerBonus, scheme from point options, and returns
     * the server's BonusResult.
     */
    @Override
    public BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);

            BonusRequest cpr = new BonusRequest();
            cpr.setAccount(account);
            cpr.setIdBonus(idBonus);
            cpr.setSum(sum);
            cpr.setLastPayment(lastPayment);
            BonusResult result = service.registerBonus(cpr, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Uses a bonus for an account via useBonus and returns the int from the server.
     */
    @Override
    public int useBonus(String account) throws ConnectorException {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }

            BusinessService service = getBusinessService(serverAddress, scheme);

            int result = service.useBonus(account, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends an advanced request (service, provider, function, params) over https via arequest. It
     * returns a Response with server error, service error and converted data, or null data when
     * the reply has none. It throws the advanced package's ConnectorException, not this package's.
     */
    @Override
    public Response<Data> request(RequestData data) throws ru.torteza.input.model.advanced.actions.request.ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос advanced по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();

            ru.torteza.srv.connector.ws.stub.advanced.RequestData rd = new ru.torteza.srv.connector.ws.stub.advanced.RequestData();
            rd.setServiceId(data.getIdService());
            rd.setParams(data.getParams());
            rd.setFunction(data.getFunction());
            rd.setProviderId(data.getIdProvider());

            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            BusinessService serv = getBusinessService(serverAddress, "https");

            // The reply must not be null; its data is dereferenced below, and a null reply becomes
            // the advanced ConnectorException through the generic catch.
            AdvancedResponse result = serv.arequest(rd, holder);

            // убираем ошибку

            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            notifyStatus(false);
            addressSelector.updateState(serverAddress, false);

            Data dest = null;

            if(result.getData() != null) {
                dest = new Data();
                fillData(dest, result.getData());
            }

            // возвращаем результат

            return new Response<>(result.getServerError(), result.getServiceError(), dest);
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ru.torteza.input.model.advanced.actions.request.ConnectorException(ex);
        }
    }

    /**
     * Copies stub data into a domain Data: elements (always a list, possibly empty), sum, fee sum
     * and nested data, which is filled by recursion. A nested tree of depth n causes n levels of
     * calls.
     */
    private void fillData(Data dest, ru.torteza.srv.connector.ws.stub.advanced.Data source) {
        dest.setElements(new LinkedList<ru.torteza.input.model.InputElement>());

        if(source.getElements() != null) {
            for(ru.torteza.srv.connector.ws.stub.advanced.InputElement ie : source.getElements()) {
                ru.torteza.input.model.InputElement element = new ru.torteza.input.model.InputElement(
                        ie.getKey(), ie.getKeyTitle(), ie.getValue(), ie.getValueTitle(), 0);

                element.setOriginalValue(ie.getOriginalValue());
                // A null flags value becomes 0 so the element never carries null flags.
                element.setFlags((ie.getFlags() == null ? 0 : ie.getFlags()));

                dest.getElements().add(element);
            }
        }

        if(source.getSum() != null) {
            dest.setSum(new TransactionSum(source.getSum().getSum()));
        }

        if(source.getData() != null) {
            NestedData nd = new NestedData();

            nd.setId(source.getData().getId());
            // Nested data always gets a list, even when the source has no children.
            nd.setData(new LinkedList<Data>());

            if(source.getData().getData() != null) {
                for(ru.torteza.srv.connector.ws.stub.advanced.Data newSource : source.getData().getData()) {
                    Data newDest = new Data();
                    fillData(newDest, newSource);
                    nd.getData().add(newDest);
                }
            }

            dest.setNestedData(nd);
        }

        if(source.getFeeSum() != null) {
            FeeSum feeSum = new FeeSum();

            feeSum.setFee(source.getFeeSum().getFee());
            feeSum.setFeeName(source.getFeeSum().getFeeName());
            feeSum.setFeePercent(source.getFeeSum().getFeePercent());

            dest.setFeeSum(feeSum);
        }
    }

    /**
     * Behaves exactly like verify, with the same scheme choice and error reporting.
     */
    @Override
    public VerifyResult forceVerify(Service service, Map<String, String> form) throws ConnectorException {
        return verify(service, form);// пока идентично 
    }

    /**
     * Sends environment risk factors via registrationRiskFactors, scheme from point options. It is
     * the only sender here that does not log the address before calling.
     */
    @Override
    public boolean sendEnvRiskFactors(EnvRiskFactors erf) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.registrationRiskFactors(erf, holder);

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends system information via systemInfo, scheme from point options.
     */
    @Override
    public boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            SystemInfoRequest request = new SystemInfoRequest();
            request.setInfos(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.systemInfo(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends box information via boxInfo, scheme from point options.
     */
    @Override
    public boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            BoxInfoRequest request = new BoxInfoRequest();
            request.setBoxInfos(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.boxInfo(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);
            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка

            log.error("Web service exception: " + ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);

            notifyStatus(true);

            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends box amounts via boxAmount, scheme from point options, with the same catch handling as
     * the other senders.
     */
    @Override
    public boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            BoxAmountRequest request = new BoxAmountRequest();
            request.setBoxAmounts(amounts);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";
            
            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.boxAmount(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return result;
        }
        catch (SOAPFaultException ex)
        {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Sends box statuses via boxStatus, scheme from point options.
     */
    @Override
    public boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            BoxStatusRequest request = new BoxStatusRequest();
            request.setBoxStatuses(statuses);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            String scheme = "https";
            
            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.boxStatus(request, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return result;
        }
        catch (SOAPFaultException ex)
        {
            log.error(ex.getMessage());
            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            log.error("Web service exception: " + ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            log.error("Other error: ", ex);
            addressSelector.updateState(serverAddress, true);
            notifyStatus(true);
            throw new ConnectorException(ex);
        }
    }

    /**
     * Registers Z-report information via registerZreport, scheme from point options.
     */
    @Override
    public boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException
    {
        ServerAddress serverAddress = addressSelector.getAddress();
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            // подготавливаем данные

            PackageHeader header = createHeader();
            ZReportInfoRequest request = new ZReportInfoRequest();
            request.setInfo(infos);
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);

            // выполняем запрос

            String scheme = "https";

            try
            {
                PointOptions po = ReferenceManager.getInstance().getPointOptions();
                if (po != null && (po.getTransportType() == TransportType.Http || po.getTransportType() == TransportType.HttpWithoutOperations))
                {
                    scheme = "http";
                }
            }
            catch (ReferenceException re)
            {
                log.error(re,re);
            }
            
            BusinessService service = getBusinessService(serverAddress, scheme);
            boolean result = service.registerZreport(request, holder);

            // убираем ошибку

            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            // возвращаем результат

            return result;
        }
        catch (SOAPFaultException ex)
        {
            // кинули ошибку

            log.error(ex.getMessage());

            throw new ConnectorException(ex);
        }
        catch (WebServiceException ex)
        {
            // устанавливаем статус ошибка
            notifyStatus(true);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);


            // генерим исключение
            log.error("Web service exception, error count " + addressSelector.getErrorCount(serverAddress));

            // The error count logged above is read after the failure was recorded, so it already
            // includes this one.
            throw new ConnectorException(ex);
        }
        catch (Exception ex)
        {
            // устанавливаем статус ошибка

            log.error("Other error: ", ex);
            notifyStatus(true);

            // обновляем статус ошибки

            addressSelector.updateState(serverAddress, true);


            // генерим исключение

            throw new ConnectorException(ex);
        }
    }

   
    /**
     * Builds the outgoing header: point number, terminal error code (0 when the watcher has no
     * state), a fixed signature text and the local reference version. A ReferenceException here
     * reaches each caller's generic catch and counts against the address.
     */
    private PackageHeader createHeader() throws ReferenceException
    {
        PackageHeader header = new PackageHeader();
        header.setPoint(point);
        TerminalState ts= stateWatcher.getTerminalState();
        header.setTerminalState(ts==null?0:ts.getErrorCode());
        header.setSignature("sign");
        header.setReferenceVersion(ReferenceManager.getInstance().getVersion());
        return header;
    }

    /**
     * Pings one given address instead of the selector's current one and reports only success or
     * failure. Any Throwable, including errors, gives false. On success the address is marked good
     * and the status and header values are reported.
     */
    private boolean servicePing(String schema,ServerAddress serverAddress){
        log.info("Отправляем запрос по адресу: " + serverAddress);

        try
        {
            PackageHeader header = createHeader();
            Holder<PackageHeader> holder = new Holder<PackageHeader>(header);
            BusinessService service = getBusinessService(serverAddress, schema);
           service.ping(1, holder);
            notifyStatus(false);
            notifyRefVersion(holder.value.getReferenceVersion());
            notifyRemoteStatus(holder.value.getStatus());
            addressSelector.updateState(serverAddress, false);

            return true;
        }
        catch (Throwable ex)
        {
            // адрес по-прежнему недоступен

            log.error(ex.getMessage());

            return false;
        }
    }

    /**
     * Re-checks every address the selector lists as failing. Each is tried over http and then
     * https, or https only once useHttpsPing is set. Results are not returned; recovery is
     * recorded through servicePing's updateState call.
     */
    @Override
    public void checkServerAddresses()
    {
        List<ServerAddress> errorAddresses = addressSelector.getErrorAddresses();
        for (ServerAddress sa:errorAddresses){
            log.info("Проверяю "+sa);
            if(!useHttpsPing) {
                // The https attempt runs only when http failed; both failures leave the address in
                // the error list.
                if (!servicePing("http",sa)) {
                    servicePing("https",sa);
            }

            } else {
                servicePing("https",sa);
            }


        }
    }

    /**
     * Converts the domain input element map into stub elements in the map's iteration order,
     * removing tabs, carriage returns and line feeds from every text field. A null map gives null,
     * not an empty list.
     */
    private List<InputElement> inputElementsToStub(Map<String, ru.torteza.input.model.InputElement> inputElements)
    {
        if(inputElements == null)
        {
            return null;
        }

        List<InputElement> l = new LinkedList<InputElement>();

        for(Map.Entry<String, ru.torteza.input.model.InputElement> ies : inputElements.entrySet())
        {
            InputElement e = new InputElement();
            ru.torteza.input.model.InputElement ie = ies.getValue();
            e.setKey(clearTabs(ie.getKey()));
            e.setKeyTitle(clearTabs(ie.getKeyTitle()));
            e.setOriginalValue(clearTabs(ie.getOriginalValue()));
            e.setValue(clearTabs(ie.getValue()));
            e.setValueTitle(clearTabs(ie.getValueTitle()));
            e.setFlags(ie.getFlags());
            l.add(e);
        }

        return l;
    }

    /**
     * Removes tabs, carriage returns and line feeds, e.g. "a\tb\r\nc" becomes "abc". Null and
     * empty strings are returned unchanged.
     */
    private String clearTabs(String s){
        if(s==null || s.isEmpty())return s;
     return s.replace("\t", "").replace("\r","").replace("\n","");
    }
    
    /**
     * Converts stub elements back into a LinkedHashMap keyed by element key, keeping list order. A
     * later element with a duplicate key replaces the earlier one, and null flags become 0. A null
     * list gives null.
     */
    private Map<String, ru.torteza.input.model.InputElement> stubToInputElements(List<InputElement> inputElements)
    {
        if(inputElements == null)
        {
            return null;
        }

        Map<String, ru.torteza.input.model.InputElement> m = new LinkedHashMap<String, ru.torteza.input.model.InputElement>();

        for(InputElement ie : inputElements)
        {
            ru.torteza.input.model.InputElement e = new ru.torteza.input.model.InputElement();
            e.setKey(ie.getKey());
            e.setKeyTitle(ie.getKeyTitle());
            e.setOriginalValue(ie.getOriginalValue());
            e.setValue(ie.getValue());
            e.setValueTitle(ie.getValueTitle());
            e.setFlags(ie.getFlags() == null ? 0 : ie.getFlags());

            m.put(e.getKey(), e);
        }

        return m;
    }
}
