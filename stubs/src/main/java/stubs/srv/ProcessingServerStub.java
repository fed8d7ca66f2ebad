/*
 * STAND-IN, not part of the program: a plain processing server for the terminal's SOAP connector
 * (WSConnector). It publishes the BusinessService port with javax.xml.ws.Endpoint at
 * https://127.0.0.1:<port>/ws2/BusinessService (loopback only, self-signed certificate made at
 * start, SAN IP 127.0.0.1) and serves banners at /server/simages?img=<name> from a folder. It
 * answers from what it holds: the references file it is started with (ReferencesStub as XML, root
 * element <references>), the payments (and the vouchers of group payments) and collections the
 * terminal sent (kept in memory), and a data file of its own (accounts per service with their data, dealer balances,
 * bonuses, card goods; see stubs/srv/server-data.properties). An account, PIN, user or id it does
 * not hold is refused. Reports are counted and accepted (true); ping/references answer with a
 * header (server date, reference version 1, the status set). It checks no signatures.
 * Start: java -cp <classpath> stubs.srv.ProcessingServerStub <port> [trust-store-file]
 * [references-file] [data=<file>] [banners=<folder>] [status=<n>]; a number typed on its standard
 * input (or "status <n>") sets the status its headers announce (RemoteStatus bits: 2 = a software
 * update is waiting, 4 = data (banners) to load).
 * The trust store (PKCS12, password "changeit") holds the certificate for the terminal side.
 */
package stubs.srv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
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
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ru.torteza.cash.Sum;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.adv.AdvStatisticRequest;
import ru.torteza.reference.adv.Banner;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.card.CardCover;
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
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.ws.BusinessService;
import ru.torteza.srv.connector.ws.stub.*;
import ru.torteza.srv.connector.ws.stub.advanced.AdvancedResponse;
import ru.torteza.srv.connector.ws.stub.advanced.Data;
import ru.torteza.srv.connector.ws.stub.advanced.InputElement;
import ru.torteza.srv.connector.ws.stub.advanced.RequestData;

@WebService(serviceName = "BusinessServiceService", portName = "BusinessServicePort", targetNamespace = BusinessService.NS,
        endpointInterface = "ru.torteza.srv.connector.ws.BusinessService")
public class ProcessingServerStub implements BusinessService {

    public static final String PATH = "/ws2/BusinessService";
    public static final String STORE_PASSWORD = "changeit";

    /** payments received, by idOperation */
    private final Map<Integer, OperationStub> payments = new ConcurrentHashMap<Integer, OperationStub>();
    /** collections received, in order */
    private final List<MoneyCollectionStub> collections = new ArrayList<MoneyCollectionStub>();
    /** PIN vouchers of the payments' change, by PIN: {idOperation, nominal, used} */
    private final Map<String, Object[]> vouchers = new HashMap<String, Object[]>();
    /** reports received, by operation name */
    private final Map<String, AtomicInteger> reports = new ConcurrentHashMap<String, AtomicInteger>();

    // the data file: accounts per service (account -> its data), dealer balances per service-menu
    // user, bonuses per account, card goods per service
    private final Map<Integer, Map<String, Map<String, String>>> accounts = new ConcurrentHashMap<Integer, Map<String, Map<String, String>>>();
    private final Map<Short, Long> balances = new ConcurrentHashMap<Short, Long>();
    private final Map<String, Integer> bonuses = new ConcurrentHashMap<String, Integer>();
    private final Map<Integer, List<CardCover>> covers = new ConcurrentHashMap<Integer, List<CardCover>>();
    /** folder the banners are served from */
    private volatile File bannerFolder;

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
        List<String> files = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("data=")) {
                stub.setData(new File(args[i].substring(5)));
            } else if (args[i].startsWith("banners=")) {
                stub.setBannerFolder(new File(args[i].substring(8)));
            } else if (args[i].startsWith("status=")) {
                stub.setStatus(Integer.parseInt(args[i].substring(7)));
            } else {
                files.add(args[i]);
            }
        }
        stub.start(port);
        if (files.size() > 1) {
            stub.setReferences(new File(files.get(1)));
        }
        File trust = new File(files.size() > 0 ? files.get(0) : "processing-stub-trust.p12");
        stub.writeTrustStore(trust);
        System.out.println("Processing server stand-in: https://127.0.0.1:" + port + PATH + ", status " + stub.status);
        System.out.println("Terminal side: -Djavax.net.ssl.trustStore=" + trust.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("Type a status (e.g. 2: update waiting, 4: banners to load, 0: none) and Enter to set it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String text = line.trim().replaceFirst("^status\\s*", "");
            if (text.isEmpty()) {
                continue;
            }
            try {
                stub.setStatus(Integer.parseInt(text));
                System.out.println("Status " + stub.status);
            } catch (NumberFormatException ex) {
                System.out.println("Not a status: " + line);
            }
        }
    }

    /**
     * Reads the data file (UTF-8 properties): account.&lt;service&gt;.&lt;account&gt;=key:value;...,
     * balance.&lt;user id&gt;=kopecks, bonus.&lt;account&gt;=promo id,
     * cover.&lt;service&gt;.&lt;id&gt;=nominal in kopecks:name.
     */
    public void setData(File file) throws IOException {
        Properties p = new Properties();
        Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            p.load(r);
        } finally {
            r.close();
        }
        for (String key : p.stringPropertyNames()) {
            String[] k = key.split("\\.", 3);
            String v = p.getProperty(key).trim();
            if (k[0].equals("account") && k.length == 3) {
                Map<String, String> data = new LinkedHashMap<String, String>();
                for (String pair : v.split(";")) {
                    int c = pair.indexOf(':');
                    if (c > 0) {
                        data.put(pair.substring(0, c).trim(), pair.substring(c + 1).trim());
                    }
                }
                accounts.computeIfAbsent(Integer.valueOf(k[1]), x -> new ConcurrentHashMap<String, Map<String, String>>()).put(k[2], data);
            } else if (k[0].equals("balance") && k.length == 2) {
                balances.put(Short.valueOf(k[1]), Long.valueOf(v));
            } else if (k[0].equals("bonus") && k.length == 2) {
                bonuses.put(k[1], Integer.valueOf(v));
            } else if (k[0].equals("cover") && k.length == 3) {
                CardCover c = new CardCover();
                c.setId(Integer.parseInt(k[2]));
                c.setNominal(new Sum(Integer.parseInt(v.substring(0, v.indexOf(':')))));
                c.setName(v.substring(v.indexOf(':') + 1));
                covers.computeIfAbsent(Integer.valueOf(k[1]), x -> new ArrayList<CardCover>()).add(c);
            }
        }
    }

    /**
     * Banners are served from this folder; the references' banners get the CRC32 of their file.
     */
    public void setBannerFolder(File folder) {
        bannerFolder = folder;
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
        server.createContext("/server/simages", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String name = query != null && query.startsWith("img=") ? java.net.URLDecoder.decode(query.substring(4), "UTF-8") : "";
                File file = bannerFolder == null || name.isEmpty() ? null : new File(bannerFolder, name);
                if (file == null || !file.isFile() || !file.getName().equals(name)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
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

    /**
     * The status the headers announce (RemoteStatus bits, e.g. 2 = a software update is waiting,
     * 4 = data (banners) to load).
     */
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
        System.out.println("Payment " + op.getIdOperation() + ", service " + op.getIdService() + ", check " + op.getCheckNumber()
                + ", form " + op.getForm() + (op.getSumResult() != null ? ", out " + op.getSumResult().getOut() : ""));
        addVoucher(op.getPinCode(), op.getPinCodeNominal(), op.getIdOperation());
        OperationState st = new OperationState();
        st.setCheck(op.getCheckNumber());
        st.setIdOperation(op.getIdOperation());
        st.setError(0);
        return st;
    }

    public boolean events(EventRequest arg0, Holder<PackageHeader> header) { return report("events", header); }
    public boolean statusesNg(DeviceStatusRequest arg0, Holder<PackageHeader> header) { return report("statusesNg", header); }
    public boolean infosNg(DeviceInfoRequest arg0, Holder<PackageHeader> header) { return report("infosNg", header); }
    public boolean moneyCollectionNg(MoneyCollectionRequest arg0, Holder<PackageHeader> header) {
        if (arg0.getMoneyCollections() != null) {
            synchronized (collections) {
                for (MoneyCollectionStub mc : arg0.getMoneyCollections()) {
                    collections.add(mc);
                }
            }
        }
        return report("moneyCollectionNg", header);
    }
    public boolean statisticsNg(StatisticsRequest arg0, Holder<PackageHeader> header) { return report("statisticsNg", header); }
    public boolean advStatistic(AdvStatisticRequest arg0, Holder<PackageHeader> header) { return report("advStatistic", header); }
    public boolean registerSales(SalesConfirmRequest arg0, Holder<PackageHeader> header) { return report("registerSales", header); }
    public boolean modem(ModemState arg0, Holder<PackageHeader> header) { return report("modem", header); }
    public boolean networks(NetworkDeviceRequest arg0, Holder<PackageHeader> header) { return report("networks", header); }
    public boolean commands(CommandResultRequest arg0, Holder<PackageHeader> header) { return report("commands", header); }
    public boolean demand(DemandRequest arg0, Holder<PackageHeader> header) { return report("demand", header); }
    public boolean space(int arg0, Holder<PackageHeader> header) { return report("space", header); }
    public boolean jamm(JammRequest arg0, Holder<PackageHeader> header) { return report("jamm", header); }
    public boolean groupOperations(GroupOperationRequest arg0, Holder<PackageHeader> header) {
        if (arg0.getOperations() != null) {
            for (GroupOperationStub go : arg0.getOperations()) {
                addVoucher(go.getPinCode(), go.getPinCodeNominal(), go.getIdOperation());
            }
        }
        return report("groupOperations", header);
    }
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

    private void addVoucher(String pin, Sum nominal, int idOperation) {
        if (pin != null && nominal != null && !nominal.isEmpty()) {
            synchronized (vouchers) {
                vouchers.putIfAbsent(pin, new Object[] {idOperation, nominal, Boolean.FALSE});
            }
            System.out.println("PIN voucher " + pin + " of " + nominal + " (operation " + idOperation + ")");
        }
    }

    /**
     * A PIN voucher of a payment's change, once: its nominal and the id of its operation. An
     * unknown or used PIN, or a nominal above the room left (maxSum), is refused (ErrSum).
     */
    public ActivationResult activation(ActivationRequest arg0, Holder<PackageHeader> header) {
        report("activation", header);
        synchronized (vouchers) {
            Object[] v = vouchers.get(arg0.getPin());
            if (v == null || (Boolean) v[2]
                    || (arg0.getMaxSum() != null && ((Sum) v[1]).compareTo(arg0.getMaxSum()) > 0)) {
                System.out.println("PIN voucher " + arg0.getPin() + " refused");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }
            v[2] = Boolean.TRUE;
            System.out.println("PIN voucher " + arg0.getPin() + " activated");
            return new ActivationResult(ActivationResultType.Ok, (Integer) v[0], (Sum) v[1]);
        }
    }

    /**
     * The account of the service that one of the form's values names, null if none is held.
     */
    private String account(int service, Map<String, String> form) {
        Map<String, Map<String, String>> held = accounts.get(service);
        if (held != null && form != null) {
            for (String value : form.values()) {
                if (value != null && held.containsKey(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Ok with the account's data for an account the service holds, else NotFound.
     */
    public VerifyResult verify(VerifyRequest arg0, Holder<PackageHeader> header) {
        report("verify", header);
        String account = account(arg0.getIdService(), arg0.getForm());
        if (account == null) {
            return new VerifyResult(VerifyResultType.NotFound);
        }
        List<VerifyDataItem> items = new ArrayList<VerifyDataItem>();
        for (Map.Entry<String, String> e : accounts.get(arg0.getIdService()).get(account).entrySet()) {
            VerifyDataItem item = new VerifyDataItem();
            item.setKey(e.getKey());
            item.setKeyTitle(e.getKey());
            item.setValue(e.getValue());
            item.setType(ArgumentType.Out);
            items.add(item);
        }
        return new VerifyResult(VerifyResultType.Ok, null, null, items.toArray(new VerifyDataItem[items.size()]), null);
    }

    public CardGoodsResponse cardGoods(int arg0, Holder<PackageHeader> header) {
        report("cardGoods", header);
        CardGoodsResponse r = new CardGoodsResponse();
        List<CardCover> list = covers.get(arg0);
        r.setGoods(list == null ? new CardCover[0] : list.toArray(new CardCover[list.size()]));
        return r;
    }

    /**
     * A card of a cover the service sells: the payment is kept, the card id is
     * &lt;idOperation&gt;-&lt;cover id&gt;; an unknown cover is refused (error 1).
     */
    public CardOperation cards(CardRequest arg0, Holder<PackageHeader> header) {
        report("cards", header);
        CardOperation r = new CardOperation();
        OperationStub op = arg0.getOperation();
        List<CardCover> list = op == null ? null : covers.get(op.getIdService());
        if (list != null && arg0.getCardCover() != null) {
            for (CardCover c : list) {
                if (c.getId() == arg0.getCardCover().getId()) {
                    register(op);
                    r.setCid(op.getIdOperation() + "-" + c.getId());
                    return r;
                }
            }
        }
        r.setError(1);
        return r;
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
            if (references.getBanners() != null && bannerFolder != null) {
                for (Banner b : references.getBanners()) {
                    b.setCrc(crc(b.getUrl()));
                    b.setPopupCrc(crc(b.getPopupUrl()));
                }
            }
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

    /** CRC32 of a banner file, 0 when it is not in the folder */
    private long crc(String name) {
        File f = name == null || name.isEmpty() ? null : new File(bannerFolder, name);
        if (f == null || !f.isFile()) {
            return 0;
        }
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(f.toPath()));
            return crc.getValue();
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * The data of the account the form names (error 0), error 1 for an account the service does not hold.
     */
    public RequestResult orequest(RequestStub arg0, Holder<PackageHeader> header) {
        report("orequest", header);
        RequestResult r = new RequestResult();
        String account = account(arg0.getSid(), arg0.getForm());
        if (account == null) {
            r.setError(1);
        } else {
            r.setData(new HashMap<String, String>(accounts.get(arg0.getSid()).get(account)));
        }
        return r;
    }

    /**
     * The dealer's balance of a service-menu user (data file) less what the payments received took
     * (their sums to the services); an unknown user is refused (a fault).
     */
    public long balance(short arg0, Holder<PackageHeader> header) {
        report("balance", header);
        Long balance = balances.get(arg0);
        if (balance == null) {
            throw new IllegalArgumentException("Unknown user " + arg0);
        }
        long left = balance;
        for (OperationStub op : payments.values()) {
            if (op.getSumResult() != null && op.getSumResult().getOut() != null) {
                left -= op.getSumResult().getOut().getBasicSum();
            }
        }
        return left;
    }

    /**
     * The last arg0 collections received.
     */
    public MoneyCollectionResponse getCollectionsNg(int arg0, Holder<PackageHeader> header) {
        report("getCollectionsNg", header);
        MoneyCollectionResponse r = new MoneyCollectionResponse();
        synchronized (collections) {
            int from = Math.max(0, collections.size() - Math.max(arg0, 1));
            List<MoneyCollectionStub> last = collections.subList(from, collections.size());
            r.setMoneyCollections(last.toArray(new MoneyCollectionStub[last.size()]));
        }
        return r;
    }

    /**
     * The payments received that match every criterion given (point of the references, check or
     * big check number, date dd.MM.yyyy, account, sum to the service in kopecks), one line each.
     */
    public FindOperationResult getOperations(FindOperationRequest arg0, Holder<PackageHeader> header) {
        report("getOperations", header);
        FindOperationResult r = new FindOperationResult();
        List<String> found = new ArrayList<String>();
        boolean ourPoint = arg0.getPoint() == null || references == null || references.getPoint() == null
                || references.getPoint().getId() == arg0.getPoint();
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        for (OperationStub op : payments.values()) {
            Sum out = op.getSumResult() == null ? null : op.getSumResult().getOut();
            if (ourPoint
                    && (arg0.getCheck() == null || arg0.getCheck() == op.getCheckNumber())
                    && (arg0.getBigCheck() == null || arg0.getBigCheck().equals(String.valueOf(op.getCheckNumber())))
                    && (arg0.getDate() == null || (op.getDate() != null && arg0.getDate().equals(day.format(op.getDate()))))
                    && (arg0.getAccount() == null || (op.getForm() != null && op.getForm().containsValue(arg0.getAccount())))
                    && (arg0.getSum() == null || (out != null && out.getBasicSum() == arg0.getSum()))) {
                Service s = service(op.getIdService());
                found.add("Чек " + op.getCheckNumber() + " от " + (op.getDate() == null ? "" : day.format(op.getDate())) + ", "
                        + (s.getName() != null ? s.getName() : "услуга " + op.getIdService()) + ", " + out + ": принят");
            }
        }
        r.setOperations(found.toArray(new String[found.size()]));
        return r;
    }

    /**
     * The payer of the service that the form names (error 0), error 1 for one it does not hold.
     */
    public PayerResponse payer(PayerRequest arg0, Holder<PackageHeader> header) {
        report("payer", header);
        PayerResponse r = new PayerResponse();
        String account = account(arg0.getS(), arg0.getForm());
        if (account == null) {
            r.setError(1);
        } else {
            PayerId id = new PayerId();
            id.setId(account);
            id.setService(arg0.getS());
            r.setPayers(new PayerId[] {id});
        }
        return r;
    }

    /**
     * The account's data as its calculation (error 0), error 1 for an account the service does not hold.
     */
    public Calculation communal(PayerId arg0, Holder<PackageHeader> header) {
        report("communal", header);
        Calculation r = new Calculation();
        Map<String, Map<String, String>> held = accounts.get(arg0.getService());
        if (held == null || arg0.getId() == null || !held.containsKey(arg0.getId())) {
            r.setError(1);
        } else {
            r.setServiceGroup(service(arg0.getService()).getName());
            r.setData(new HashMap<String, String>(held.get(arg0.getId())));
        }
        return r;
    }

    /** The service of the references' menu (a bare one with the id when the menu has none). */
    private Service service(int id) {
        MenuItemStub mi = menuItem(id);
        return mi != null && mi.getService() != null ? mi.getService() : new Service(id);
    }

    private MenuItemStub menuItem(int idService) {
        if (references == null || references.getMenuItems() == null) {
            return null;
        }
        return menuItem(references.getMenuItems().getTypes(), idService);
    }

    private static MenuItemStub menuItem(ServiceTypeStub[] types, int idService) {
        for (int i = 0; types != null && i < types.length; i++) {
            for (int j = 0; types[i].getMenuItems() != null && j < types[i].getMenuItems().length; j++) {
                MenuItemStub mi = types[i].getMenuItems()[j];
                if (mi.getService() != null && mi.getService().getId() == idService) {
                    return mi;
                }
            }
            MenuItemStub mi = menuItem(types[i].getTypes(), idService);
            if (mi != null) {
                return mi;
            }
        }
        return null;
    }

    /**
     * A payment received, found by its id and its PIN (a payment without a PIN has the empty one):
     * whole, with its service, commission, point and dealer from the references. An unknown id or
     * a wrong PIN gets no operation.
     */
    public OperationCopyResult checkCopy(CheckCopyRequest arg0, Holder<PackageHeader> header) {
        report("checkCopy", header);
        OperationCopyResult r = new OperationCopyResult();
        OperationStub op = payments.get((int) arg0.getIdOperation());
        String pin = arg0.getPin() == null ? "" : arg0.getPin();
        if (op != null && pin.equals(op.getPinCode() == null ? "" : op.getPinCode())) {
            MenuItemStub mi = menuItem(op.getIdService());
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
            c.setService(service(op.getIdService()));
            Commission commission = mi != null ? mi.getCommission() : null;
            c.setCommission(commission != null && commission.getId() == op.getIdCommission() ? commission : new Commission(op.getIdCommission()));
            if (references != null) {
                c.setPoint(references.getPoint());
                c.setDealer(references.getDealer());
            }
            r.setOperations(new OperationCopy[] {c});
        }
        return r;
    }

    /**
     * How many payments received name the account (of the service, when one is given, and after
     * lastPayment, when given).
     */
    public int clientPayments(ClientPaymentRequest arg0, Holder<PackageHeader> header) {
        report("clientPayments", header);
        int n = 0;
        for (OperationStub op : payments.values()) {
            if (op.getForm() != null && arg0.getAccount() != null && op.getForm().containsValue(arg0.getAccount())
                    && (arg0.getSid() == 0 || arg0.getSid() == op.getIdService())
                    && (arg0.getLastPayment() == null || (op.getDate() != null && op.getDate().after(arg0.getLastPayment())))) {
                n++;
            }
        }
        return n;
    }

    /** The account gets the bonus (promo id), which useBonus gives once. */
    public BonusResult registerBonus(BonusRequest arg0, Holder<PackageHeader> header) {
        report("registerBonus", header);
        BonusResult r = new BonusResult();
        if (arg0.getAccount() == null || arg0.getIdBonus() <= 0) {
            r.setError(1);
        } else {
            bonuses.put(arg0.getAccount(), arg0.getIdBonus());
        }
        return r;
    }

    /** The account's bonus (promo id), once; 0 when it has none. */
    public int useBonus(String arg0, Holder<PackageHeader> header) {
        report("useBonus", header);
        Integer promo = arg0 == null ? null : bonuses.remove(arg0);
        return promo == null ? 0 : promo;
    }

    /**
     * The data of the account the parameters name, as input elements; serviceError 1 for an
     * account the service does not hold.
     */
    public AdvancedResponse arequest(RequestData arg0, Holder<PackageHeader> header) {
        report("arequest", header);
        AdvancedResponse r = new AdvancedResponse();
        String account = account(arg0.getServiceId(), arg0.getParams());
        if (account == null) {
            r.setServiceError(1);
            return r;
        }
        Data data = new Data();
        List<InputElement> elements = new ArrayList<InputElement>();
        for (Map.Entry<String, String> e : accounts.get(arg0.getServiceId()).get(account).entrySet()) {
            InputElement ie = new InputElement();
            ie.setKey(e.getKey());
            ie.setKeyTitle(e.getKey());
            ie.setValue(e.getValue());
            ie.setFlags(0);
            elements.add(ie);
        }
        data.setElements(elements);
        r.setData(data);
        return r;
    }
}
