/*
 * STAND-IN, not part of the program: a plain processing server for the terminal's SOAP connector
 * (WSConnector). It publishes the BusinessService port with javax.xml.ws.Endpoint at
 * https://127.0.0.1:<port>/ws2/BusinessService (loopback only, self-signed certificate made at
 * start, SAN IP 127.0.0.1) and keeps in memory what the terminal sends: payments are stored by id
 * and reported back (checkCopy, operationsWithResult), reports are counted and accepted (true),
 * ping/references answer with a header (server date, reference version 1, status 0 or the one set).
 * It checks no signatures. Start: java -cp <classpath> stubs.srv.ProcessingServerStub <port> [trust-store-file]
 * [references-file]; the references file (ReferencesStub as XML, root element <references>) is what
 * references() serves, in place of the bare point options.
 * The trust store (PKCS12, password "changeit") holds the certificate for the terminal side.
 */
package stubs.srv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.jws.WebService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ru.torteza.operation.OperationState;
import ru.torteza.reference.adv.AdvStatisticRequest;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatisticsRequest;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ws.BusinessService;
import ru.torteza.srv.connector.ws.stub.*;
import ru.torteza.srv.connector.ws.stub.advanced.AdvancedResponse;
import ru.torteza.srv.connector.ws.stub.advanced.RequestData;

@WebService(serviceName = "BusinessServiceService", portName = "BusinessServicePort", targetNamespace = BusinessService.NS,
        endpointInterface = "ru.torteza.srv.connector.ws.BusinessService")
public class ProcessingServerStub implements BusinessService {

    public static final String PATH = "/ws2/BusinessService";
    public static final String STORE_PASSWORD = "changeit";

    /** payments received, by idOperation */
    private final Map<Integer, OperationStub> payments = new ConcurrentHashMap<Integer, OperationStub>();
    /** reports received, by operation name */
    private final Map<String, AtomicInteger> reports = new ConcurrentHashMap<String, AtomicInteger>();

    private HttpsServer server;
    /** references served, null = bare point options */
    private volatile ReferencesStub references;
    /** remote status the headers announce (RemoteStatus bits, e.g. 2 = a software update is waiting) */
    private volatile int status;
    private Endpoint endpoint;
    private X509Certificate certificate;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ProcessingServerStub stub = new ProcessingServerStub();
        stub.start(port);
        if (args.length > 2) {
            stub.setReferences(new File(args[2]));
        }
        File trust = new File(args.length > 1 ? args[1] : "processing-stub-trust.p12");
        stub.writeTrustStore(trust);
        System.out.println("Processing server stand-in: https://127.0.0.1:" + port + PATH);
        System.out.println("Terminal side: -Djavax.net.ssl.trustStore=" + trust.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /**
     * Publishes the port on loopback with a fresh self-signed certificate.
     */
    public synchronized void start(int port) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.SubjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        certificate = gen.generate(kp.getPrivate());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("stub", kp.getPrivate(), STORE_PASSWORD.toCharArray(), new X509Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.start();
        HttpContext context = server.createContext(PATH);
        // the terminal sends its requests gzip-compressed (Content-Encoding: gzip)
        context.getFilters().add(new Filter() {
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    exchange.setStreams(new GZIPInputStream(exchange.getRequestBody()), null);
                }
                chain.doFilter(exchange);
            }

            public String description() {
                return "gzip request";
            }
        });
        endpoint = Endpoint.create(this);
        endpoint.publish(context);
    }

    public synchronized void stop() {
        if (endpoint != null) {
            endpoint.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * An SSL context that trusts this stand-in's certificate (for the terminal side).
     */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public void writeTrustStore(File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            trustStore().store(out, STORE_PASSWORD.toCharArray());
        } finally {
            out.close();
        }
    }

    private KeyStore trustStore() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stub", certificate);
        return ts;
    }

    public OperationStub getPayment(int idOperation) {
        return payments.get(idOperation);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReportCount(String operation) {
        AtomicInteger c = reports.get(operation);
        return c == null ? 0 : c.get();
    }

    private boolean report(String operation, Holder<PackageHeader> header) {
        reports.computeIfAbsent(operation, k -> new AtomicInteger()).incrementAndGet();
        answer(header);
        return true;
    }

    private void answer(Holder<PackageHeader> header) {
        PackageHeader h = header.value == null ? new PackageHeader() : header.value;
        h.setServerDate(new Date());
        h.setReferenceVersion(1);
        h.setStatus(status);
        header.value = h;
    }

    private OperationState register(OperationStub op) {
        payments.put(op.getIdOperation(), op);
        OperationState st = new OperationState();
        st.setCheck(op.getCheckNumber());
        st.setIdOperation(op.getIdOperation());
        st.setError(0);
        return st;
    }

    public boolean events(EventRequest arg0, Holder<PackageHeader> header) { return report("events", header); }
    public boolean statusesNg(DeviceStatusRequest arg0, Holder<PackageHeader> header) { return report("statusesNg", header); }
    public boolean infosNg(DeviceInfoRequest arg0, Holder<PackageHeader> header) { return report("infosNg", header); }
    public boolean moneyCollectionNg(MoneyCollectionRequest arg0, Holder<PackageHeader> header) { return report("moneyCollectionNg", header); }
    public boolean statisticsNg(StatisticsRequest arg0, Holder<PackageHeader> header) { return report("statisticsNg", header); }
    public boolean advStatistic(AdvStatisticRequest arg0, Holder<PackageHeader> header) { return report("advStatistic", header); }
    public boolean registerSales(SalesConfirmRequest arg0, Holder<PackageHeader> header) { return report("registerSales", header); }
    public boolean modem(ModemState arg0, Holder<PackageHeader> header) { return report("modem", header); }
    public boolean networks(NetworkDeviceRequest arg0, Holder<PackageHeader> header) { return report("networks", header); }
    public boolean commands(CommandResultRequest arg0, Holder<PackageHeader> header) { return report("commands", header); }
    public boolean demand(DemandRequest arg0, Holder<PackageHeader> header) { return report("demand", header); }
    public boolean space(int arg0, Holder<PackageHeader> header) { return report("space", header); }
    public boolean jamm(JammRequest arg0, Holder<PackageHeader> header) { return report("jamm", header); }
    public boolean groupOperations(GroupOperationRequest arg0, Holder<PackageHeader> header) { return report("groupOperations", header); }
    public boolean networkStatistics(NetworkStatisticsRequest arg0, Holder<PackageHeader> header) { return report("networkStatistics", header); }
    public boolean cbcStatus(CbcStatusRequest arg0, Holder<PackageHeader> header) { return report("cbcStatus", header); }
    public boolean updateState(UpdateState arg0, Holder<PackageHeader> header) { return report("updateState", header); }
    public boolean registrationRiskFactors(EnvRiskFactors arg0, Holder<PackageHeader> header) { return report("registrationRiskFactors", header); }
    public boolean systemInfo(SystemInfoRequest arg0, Holder<PackageHeader> header) { return report("systemInfo", header); }
    public boolean boxInfo(BoxInfoRequest arg0, Holder<PackageHeader> header) { return report("boxInfo", header); }
    public boolean boxAmount(BoxAmountRequest arg0, Holder<PackageHeader> header) { return report("boxAmount", header); }
    public boolean boxStatus(BoxStatusRequest arg0, Holder<PackageHeader> header) { return report("boxStatus", header); }
    public boolean registerZreport(ZReportInfoRequest arg0, Holder<PackageHeader> header) { return report("registerZreport", header); }

    public boolean operations(OperationRequest arg0, Holder<PackageHeader> header) {
        if (arg0.getOperations() != null) {
            for (OperationStub op : arg0.getOperations()) {
                register(op);
            }
        }
        return report("operations", header);
    }

    public OperationResult operationsWithResult(OperationRequest arg0, Holder<PackageHeader> header) {
        List<OperationState> states = new ArrayList<OperationState>();
        if (arg0.getOperations() != null) {
            for (OperationStub op : arg0.getOperations()) {
                states.add(register(op));
            }
        }
        report("operationsWithResult", header);
        OperationResult r = new OperationResult();
        r.setResults(states.toArray(new OperationState[states.size()]));
        return r;
    }

    public ProcessingResult operation(OperationStub arg0, Holder<PackageHeader> header) {
        register(arg0);
        report("operation", header);
        return new ProcessingResult(ProcessingResultType.Ok);
    }

    public ActivationResult activation(ActivationRequest arg0, Holder<PackageHeader> header) {
        report("activation", header);
        return new ActivationResult(ActivationResultType.Ok, 0, arg0.getSum());
    }

    public VerifyResult verify(VerifyRequest arg0, Holder<PackageHeader> header) {
        report("verify", header);
        return new VerifyResult(VerifyResultType.Ok);
    }

    public CardGoodsResponse cardGoods(int arg0, Holder<PackageHeader> header) {
        report("cardGoods", header);
        return new CardGoodsResponse();
    }

    public CardOperation cards(CardRequest arg0, Holder<PackageHeader> header) {
        report("cards", header);
        return new CardOperation();
    }

    /**
     * Serves the references read from an XML file; their version is set to the one the headers
     * announce.
     */
    public void setReferences(File file) {
        ReferencesStub r = javax.xml.bind.JAXB.unmarshal(file, ReferencesStub.class);
        r.setVersion(1);
        references = r;
    }

    public ReferencesStub references(int arg0, Holder<PackageHeader> header) {
        report("references", header);
        if (references != null) {
            return references;
        }
        ReferencesStub r = new ReferencesStub();
        r.setVersion(1);
        PointOptionsStub po = new PointOptionsStub();
        po.setQueueSize(100);
        po.setQueueTimeout(60);
        po.setQueueScanTimeout(30);
        po.setMaxPackageSize(50);
        r.setPointOptions(po);
        return r;
    }

    public boolean ping(int arg0, Holder<PackageHeader> header) {
        answer(header);
        return true;
    }

    public RequestResult orequest(RequestStub arg0, Holder<PackageHeader> header) {
        report("orequest", header);
        RequestResult r = new RequestResult();
        r.setError(0);
        return r;
    }

    public long balance(short arg0, Holder<PackageHeader> header) {
        report("balance", header);
        return 0;
    }

    public MoneyCollectionResponse getCollectionsNg(int arg0, Holder<PackageHeader> header) {
        report("getCollectionsNg", header);
        return new MoneyCollectionResponse();
    }

    public FindOperationResult getOperations(FindOperationRequest arg0, Holder<PackageHeader> header) {
        report("getOperations", header);
        return new FindOperationResult();
    }

    public PayerResponse payer(PayerRequest arg0, Holder<PackageHeader> header) {
        report("payer", header);
        return new PayerResponse();
    }

    public Calculation communal(PayerId arg0, Holder<PackageHeader> header) {
        report("communal", header);
        return new Calculation();
    }

    /**
     * A payment stored earlier, found by its id (the pin is not checked).
     */
    public OperationCopyResult checkCopy(CheckCopyRequest arg0, Holder<PackageHeader> header) {
        report("checkCopy", header);
        OperationCopyResult r = new OperationCopyResult();
        OperationStub op = payments.get((int) arg0.getIdOperation());
        if (op != null) {
            OperationCopy c = new OperationCopy();
            c.setIdOperation(op.getIdOperation());
            c.setCheckNumber(op.getCheckNumber());
            c.setDate(op.getDate());
            c.setPinCode(op.getPinCode());
            c.setPinCodeNominal(op.getPinCodeNominal());
            c.setSumResult(op.getSumResult());
            c.setKeeper(op.getKeeper());
            c.setForm(op.getForm());
            c.setTitles(op.getTitles());
            c.setViews(op.getViews());
            c.setInputElements(op.getInputElements());
            r.setOperations(new OperationCopy[] {c});
        }
        return r;
    }

    public int clientPayments(ClientPaymentRequest arg0, Holder<PackageHeader> header) {
        report("clientPayments", header);
        int n = 0;
        for (OperationStub op : payments.values()) {
            if (op.getForm() != null && arg0.getAccount() != null && op.getForm().containsValue(arg0.getAccount())) {
                n++;
            }
        }
        return n;
    }

    public BonusResult registerBonus(BonusRequest arg0, Holder<PackageHeader> header) {
        report("registerBonus", header);
        return new BonusResult();
    }

    public int useBonus(String arg0, Holder<PackageHeader> header) {
        report("useBonus", header);
        return 0;
    }

    public AdvancedResponse arequest(RequestData arg0, Holder<PackageHeader> header) {
        report("arequest", header);
        return new AdvancedResponse();
    }
}
