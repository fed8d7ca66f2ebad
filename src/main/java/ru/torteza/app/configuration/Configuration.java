/*
 * Reads the terminal settings from a UTF-8 properties file once and turns the connector keys, the
 * printer options and the per-class device entries into objects. All other settings are read
 * straight from the properties on each call. The constructor reads the file and then calls load().
 * A missing or unreadable file is only logged and leaves empty settings. Changes made through
 * set() or the setters stay in memory until updateConfiguration writes the objects back into the
 * properties and rewrites the file, keeping its leading comment block.
 */
package ru.torteza.app.configuration;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.gui.Rendering;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.system.util.PathUtils;

/**
 * Конфигурация терминала: коннектор, proxy, локаль, устройства и их порты по классам, принтер,
 * сторожевой таймер, сканер, модем, PPP/USSD, считыватель карт, выдача подарков, MPPK, экран.
 * Хранится в файле &lt;app.home&gt;/resources/terminal.properties (UTF-8), его же пишет
 * конфигуратор. Ключи описаны в самом файле в home/.
 */
public class Configuration {

    private static final Logger log = Logger.getLogger(Configuration.class);

    public static final String FILE_NAME = "terminal.properties";

    /**
     * Created lazily by getInstance. The constructor is protected, so a subclass can load a
     * different file.
     */
    private static Configuration instance;

    /**
     * Kept so that updateConfiguration writes back to the same path that was read.
     */
    private final File file;
    /**
     * Raw key/value store. Every getter reads it through get(), and updateConfiguration refreshes
     * it from the objects before writing.
     */
    private final Properties props = new Properties();

    /**
     * Stays null when connector.type is absent or blank.
     */
    private ConnectorConfiguration connector;
    private PosPrinterOptions posPrinterOptions;
    private KkmOptions kkmOptions;
    /**
     * Only device classes with a type key or a port key get an entry. The getters return null for
     * the others.
     */
    private final Map<DeviceClass, DeviceConfiguration<? extends Port>> devices = new HashMap<DeviceClass, DeviceConfiguration<? extends Port>>();
    /**
     * Port objects keyed by port name, filled by port() during load, so device classes naming the
     * same port receive the same object.
     */
    private final Map<String, Port> ports = new HashMap<String, Port>();

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration(getFile());
        }
        return instance;
    }

    /**
     * Файл конфигурации в домашней директории программы
     */
    public static File getFile() {
        // Rebuilt from PathUtils.getAppHome() on each call: a home H gives
        // H/resources/terminal.properties.
        return new File(PathUtils.getAppHome() + File.separator + "resources" + File.separator + FILE_NAME);
    }

    protected Configuration(File file) {
        this.file = file;
        Reader r = null;
        try {
            // Reading through a UTF-8 Reader avoids the ISO-8859-1 decoding of
            // Properties.load(InputStream), so Cyrillic values can be stored unescaped.
            r = new InputStreamReader(new FileInputStream(file), "utf-8");
            props.load(r);
        } catch (IOException e) {
            // An IO failure, including a missing file, is only logged. The properties keep
            // whatever was read before the failure, and construction goes on.
            log.error("Не удалось прочитать конфигурацию " + file + ": " + e.getMessage());
        } finally {
            // The reader is still null when opening failed. Close errors are ignored.
            try { if (r != null) r.close(); } catch (IOException e) {}
        }
        // Runs even after a read failure, so the printer option objects always exist.
        load();
    }

    private void load() {
        // Every other key under "connector." goes into the parameter map without its prefix: a key
        // connector.a with value b becomes a -> b. Blank values arrive as null because get() maps
        // them so. Without connector.type the connector stays null even if other connector keys
        // exist.
        String type = get("connector.type");
        if (type != null) {
            Map<String, String> params = new HashMap<String, String>();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("connector.") && !key.equals("connector.type")) {
                    params.put(key.substring("connector.".length()), get(key));
                }
            }
            connector = new ConnectorConfiguration(type, params);
        }

        posPrinterOptions = new PosPrinterOptions();
        // Each POS option is set only when its key is present, so otherwise the PosPrinterOptions
        // value is left untouched. A non-numeric value makes getInt throw NumberFormatException,
        // which ends construction.
        if (getInt("printer.pos.left") != null) posPrinterOptions.setLeftMargin(getInt("printer.pos.left"));
        if (getInt("printer.pos.scroll") != null) posPrinterOptions.setScroll(getInt("printer.pos.scroll"));
        if (getInt("printer.pos.width") != null) posPrinterOptions.setWidth(getInt("printer.pos.width"));
        if (getInt("printer.pos.font-size") != null) posPrinterOptions.setFontSize(getInt("printer.pos.font-size"));
        if (getInt("printer.pos.span") != null) posPrinterOptions.setSpan(getInt("printer.pos.span"));
        if (get("printer.pos.encoding") != null) posPrinterOptions.setEncoding(get("printer.pos.encoding"));
        if (getInt("printer.pos.dispense") != null) posPrinterOptions.setDispense(getInt("printer.pos.dispense"));

        kkmOptions = new KkmOptions();
        // Unlike the POS options, the KKM setters are always called and receive null for an absent
        // key.
        kkmOptions.setPresenterMode(getInt("printer.kkm.presenter"));
        kkmOptions.setScroll(getInt("printer.kkm.scroll"));
        kkmOptions.setWidth(getInt("printer.kkm.width"));
        kkmOptions.setAdminPassword(get("printer.kkm.admin-password"));
        kkmOptions.setOperatorPassword(get("printer.kkm.operator-password"));

        // For each device class the keys are device.<class>.type and device.<class>.port. An entry
        // is made when either key is present. A type string must match a DeviceType constant
        // exactly, or valueOf throws IllegalArgumentException.
        for (DeviceClass dc : DeviceClass.values()) {
            String dt = get("device." + dc + ".type");
            String portName = get("device." + dc + ".port");
            if (dt != null || portName != null) {
                devices.put(dc, new DeviceConfiguration<Port>(dt == null ? null : DeviceType.valueOf(dt), port(dc, portName)));
            }
        }
    }

    /**
     * Один объект порта на имя порта: устройства на одном порту делят его
     */
    private Port port(DeviceClass dc, String name) {
        // A device with no port name gets a null port in its configuration.
        if (name == null) {
            return null;
        }
        Port p = ports.get(name);
        // The first device class that names a port decides its kind and parameters. Later classes
        // naming the same port get that object, and their own port.* keys are not read.
        if (p != null) {
            return p;
        }
        String prefix = "device." + dc + ".port.";
        // The kind defaults to a serial port when device.<class>.port.kind is absent.
        PortType kind = get(prefix + "kind") == null ? PortType.SerialPort : PortType.valueOf(get(prefix + "kind"));
        switch (kind) {
            case UsbPort:
                p = new UsbPort(name);
                break;
            case ParallelPort:
                p = new ParallelPort(name);
                break;
            default:
                // Serial settings have three levels. With no speed, the name-only constructor is
                // used. A speed alone gives SerialParams(speed). A speed plus databits also reads
                // stopbits and parity, which default to One and None: speed 9600 with databits set
                // and no parity key gives Parity.None.
                Integer speed = getInt(prefix + "speed");
                if (speed == null) {
                    p = new SerialPort(name);
                } else if (get(prefix + "databits") == null) {
                    p = new SerialPort(name, new SerialParams(speed));
                } else {
                    p = new SerialPort(name, new SerialParams(speed, DataBits.valueOf(get(prefix + "databits")),
                            StopBits.valueOf(get(prefix + "stopbits", "One")), Parity.valueOf(get(prefix + "parity", "None"))));
                }
        }
        // Cached only after it is built, so the next device naming this port reuses it.
        ports.put(name, p);
        return p;
    }

    /**
     * Записывает текущие настройки (коннектор, опции принтеров, устройства) в файл конфигурации
     */
    public synchronized void updateConfiguration() throws ConfigurationException {
        // Connector keys are removed first, so parameters dropped from the connector object do not
        // survive in the file.
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("connector.")) {
                props.remove(key);
            }
        }
        // Without a connector every connector key, type included, stays removed. The printer
        // options that follow are always written, and a null option value removes its key through
        // set().
        if (connector != null) {
            set("connector.type", connector.getType());
            for (Map.Entry<String, String> e : connector.getParams().entrySet()) {
                set("connector." + e.getKey(), e.getValue());
            }
        }
        set("printer.pos.left", String.valueOf(posPrinterOptions.getLeftMargin()));
        set("printer.pos.scroll", String.valueOf(posPrinterOptions.getScroll()));
        set("printer.pos.width", String.valueOf(posPrinterOptions.getWidth()));
        set("printer.pos.font-size", String.valueOf(posPrinterOptions.getFontSize()));
        set("printer.pos.span", String.valueOf(posPrinterOptions.getSpan()));
        set("printer.pos.encoding", posPrinterOptions.getEncoding());
        set("printer.pos.dispense", posPrinterOptions.getDispense() == null ? null : String.valueOf(posPrinterOptions.getDispense()));
        set("printer.kkm.presenter", kkmOptions.getPresenterMode() == null ? null : String.valueOf(kkmOptions.getPresenterMode()));
        set("printer.kkm.scroll", kkmOptions.getScroll() == null ? null : String.valueOf(kkmOptions.getScroll()));
        set("printer.kkm.width", kkmOptions.getWidth() == null ? null : String.valueOf(kkmOptions.getWidth()));
        set("printer.kkm.admin-password", kkmOptions.getAdminPassword());
        set("printer.kkm.operator-password", kkmOptions.getOperatorPassword());
        // All device.<class>. keys are cleared before rewriting. A class removed through
        // setDeviceConfiguration(dc, null) therefore disappears from the file, and port.* keys of
        // a former port go with it.
        for (DeviceClass dc : DeviceClass.values()) {
            String prefix = "device." + dc + ".";
            DeviceConfiguration<? extends Port> d = devices.get(dc);
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    props.remove(key);
                }
            }
            if (d == null) {
                continue;
            }
            set(prefix + "type", d.getDeviceType() == null ? null : d.getDeviceType().name());
            Port p = d.getPort();
            // A device without a port keeps only its type key.
            if (p == null) {
                continue;
            }
            set(prefix + "port", p.getName());
            // Non-serial ports store their kind so that port() rebuilds a USB or parallel port.
            // Serial ports store no kind, because serial is the default when reading. Serial
            // parameters are written only when the port has them, so a port built without
            // parameters reads back the same way.
            if (!(p instanceof SerialPort)) {
                set(prefix + "port.kind", p.getType() == null ? null : p.getType().name());
            } else if (((SerialPort) p).getParams() != null) {
                SerialParams sp = ((SerialPort) p).getParams();
                set(prefix + "port.speed", String.valueOf(sp.getSpeed()));
                set(prefix + "port.databits", sp.getDataBits() == null ? null : sp.getDataBits().name());
                set(prefix + "port.stopbits", sp.getStopBits() == null ? null : sp.getStopBits().name());
                set(prefix + "port.parity", sp.getParity() == null ? null : sp.getParity().name());
            }
        }
        Writer w = null;
        try {
            // комментарии в начале файла (список ключей) остаются, строка с датой store - нет
            Matcher header = Pattern.compile("\\A(#[^\n]*\n)*").matcher(file.exists() ? new String(Files.readAllBytes(file.toPath()), "utf-8") : "");
            StringWriter body = new StringWriter();
            // With null comments, store still writes a leading '#' date line first.
            props.store(body, null);
            // Creates the resources directory if it does not exist before opening the file.
            file.getParentFile().mkdirs();
            w = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
            // Cuts the body at its first newline to drop the date line, then puts the saved header
            // before it. For example, a file starting with "# keys\n# more\n" keeps those two
            // lines. Because no date line is ever written, repeated saves do not pile up lines in
            // the header.
            w.write((header.lookingAt() ? header.group() : "") + body.toString().substring(body.toString().indexOf('\n') + 1));
            // Closing inside the try lets a failing flush raise ConfigurationException. Clearing w
            // stops the finally block from closing it a second time.
            w.close();
            w = null;
        } catch (IOException e) {
            // Any read or write IO error is wrapped with the file name. By this point the
            // in-memory properties are already updated.
            throw new ConfigurationException("Не удалось записать конфигурацию " + file, e);
        } finally {
            try { if (w != null) w.close(); } catch (IOException e) {}
        }
    }

    // ---- коннектор и proxy

    public ConnectorConfiguration getDefaultConnectorConfiguration() {
        return connector;
    }

    public void setDefaultConnectorConfiguration(ConnectorConfiguration connector) {
        // Takes effect in the file only when updateConfiguration runs.
        this.connector = connector;
    }

    public boolean isUseProxy() {
        // getBool gives true only for "true" in any letter case; a missing, blank or other value
        // gives false.
        return getBool("proxy.use");
    }

    public String getProxyHost() {
        return get("proxy.host");
    }

    public String getProxyPort() {
        // Returned as text and not parsed.
        return get("proxy.port");
    }

    public boolean isAuthProxy() {
        return getBool("proxy.auth");
    }

    public String getProxyUser() {
        return get("proxy.user");
    }

    public String getProxyPassword() {
        return get("proxy.password");
    }

    // ---- общие

    /**
     * Домашняя директория программы: data/, sequence/, resources/
     */
    public String getApplicationDir() {
        return PathUtils.getAppHome();
    }

    public Locale getLocale() {
        // The value is split at '_': "ru_RU" gives new Locale("ru", "RU"), "ru" gives new
        // Locale("ru"), and any third part is dropped. An absent key uses the JVM default locale.
        String l = get("locale");
        if (l == null) {
            return Locale.getDefault();
        }
        String[] p = l.split("_");
        return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }

    /**
     * Платежи не отправляются на сервер, а сразу считаются проведенными (эмуляция)
     */
    public boolean isCashEmulator() {
        return getBool("cash.emulator");
    }

    public String getMppkPath() {
        return get("mppk.path");
    }

    // ---- устройства

    public DeviceConfiguration<? extends Port> getDeviceConfiguration(DeviceClass dc) {
        return devices.get(dc);
    }

    public void setDeviceConfiguration(DeviceClass dc, DeviceConfiguration<? extends Port> cfg) {
        // Null removes the class entry, so the next updateConfiguration drops all of its keys.
        if (cfg == null) {
            devices.remove(dc);
        } else {
            devices.put(dc, cfg);
        }
    }

    @SuppressWarnings("unchecked")
    private <P extends Port> DeviceConfiguration<P> device(DeviceClass dc) {
        // The cast is unchecked and erased. A port of another class fails only with
        // ClassCastException where a caller uses it as the declared type, such as SerialPort.
        return (DeviceConfiguration<P>) devices.get(dc);
    }

    public DeviceConfiguration<SerialPort> getCashAcceptorConfiguration() {
        // Null when no CashAcceptor entry was configured; the other typed getters behave the same
        // for their classes.
        return device(DeviceClass.CashAcceptor);
    }

    public DeviceConfiguration<SerialPort> getCoinAcceptorConfiguration() {
        return device(DeviceClass.CoinAcceptor);
    }

    public DeviceConfiguration<SerialPort> getCoinHopperConfiguration() {
        return device(DeviceClass.Hopper);
    }

    public DeviceConfiguration<SerialPort> getWatchDogConfiguration() {
        return device(DeviceClass.WatchDog);
    }

    public DeviceConfiguration<SerialPort> getBarcodeScannerConfiguration() {
        return device(DeviceClass.BarcodeScanner);
    }

    public DeviceConfiguration<Port> getModemConfiguration() {
        return device(DeviceClass.Modem);
    }

    public DeviceConfiguration<Port> getPosPrinterConfiguration() {
        return device(DeviceClass.PosPrinter);
    }

    public DeviceConfiguration<SerialPort> getFiscalPrinterConfiguration() {
        return device(DeviceClass.FiscalPrinter);
    }

    // ---- печать

    /**
     * Класс принтера: PosPrinter, FiscalPrinter или IppPrinter; null - без принтера
     */
    public DeviceClass getPrinterClass() {
        String c = get("printer.class");
        // The value must be a DeviceClass constant name, or valueOf throws
        // IllegalArgumentException.
        return c == null ? null : DeviceClass.valueOf(c);
    }

    public void setPrinterClass(DeviceClass dc) {
        set("printer.class", dc == null ? null : dc.name());
    }

    public PosPrinterOptions getPosPrinterOptions() {
        return posPrinterOptions;
    }

    public KkmOptions getKkmOptions() {
        return kkmOptions;
    }

    public boolean isFiscalPrinterMode() {
        return getBool("printer.fiscal-mode");
    }

    public String getIppPrinterName() {
        return get("printer.ipp.name");
    }

    public IppPrinterOptions getIppPrinterOptions() {
        // A new options object is built from the current properties on each call. Missing keys
        // leave its values untouched.
        IppPrinterOptions o = new IppPrinterOptions();
        if (get("printer.ipp.font-family") != null) o.setFontFamily(get("printer.ipp.font-family"));
        if (getInt("printer.ipp.font-size") != null) o.setFontSize(getInt("printer.ipp.font-size"));
        if (getInt("printer.ipp.scroll") != null) o.setScroll(getInt("printer.ipp.scroll"));
        return o;
    }

    /**
     * Обработчик очереди печати (PrinterQueueFactory), например FiscalPrinterQueue
     */
    public String getPrintHandler() {
        return get("printer.handler");
    }

    public boolean isUsePaperNearEndSensor() {
        return getBool("printer.paper-near-end-sensor");
    }

    // ---- сторожевой таймер, сканер

    public WatchDogSettings getWatchDogSettings() {
        WatchDogSettings s = new WatchDogSettings();
        s.setModemChannel(getInt("watchdog.modem-channel"));
        s.setPcResetTimeout(getInt("watchdog.pc-reset-timeout"));
        // Each watchdog.switch.<n> key adds one switch: the numeric suffix is the first argument,
        // and the value names an EventListener.Event.Channel constant. A key watchdog.switch.2
        // with value X gives addSwitch(2, Channel.X). A non-numeric suffix throws
        // NumberFormatException.
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("watchdog.switch.")) {
                s.addSwitch(Integer.parseInt(key.substring("watchdog.switch.".length())),
                        EventListener.Event.Channel.valueOf(get(key)));
            }
        }
        return s;
    }

    public BarcodeScannerType getBarcodeScannerType() {
        String t = get("scanner.type");
        return t == null ? null : BarcodeScannerType.valueOf(t);
    }

    // ---- модем, PPP, USSD

    public boolean isPppUse() {
        return getBool("ppp.use");
    }

    public String getPppName() {
        return get("ppp.name");
    }

    public boolean isUssdCheck() {
        return getBool("ussd.check");
    }

    public String getUssdRequest() {
        return get("ussd.request");
    }

    // ---- считыватель карт, выдача подарков

    public CardReaderConfiguration<Port> getCardReaderConfiguration() {
        String name = get("cardreader.name");
        // Without cardreader.name no card reader is configured.
        if (name == null) {
            return null;
        }
        Integer vendor = getInt("cardreader.vendor");
        Integer product = getInt("cardreader.product");
        DeviceConfiguration<Port> d = device(DeviceClass.ProximityReader);
        // Missing vendor or product become 0. The port comes from the ProximityReader device
        // entry, or is null when there is none.
        return new CardReaderConfiguration<Port>(name, vendor == null ? 0 : vendor, product == null ? 0 : product,
                get("cardreader.serial"), d == null ? null : d.getPort());
    }

    public PresentConfiguration getPresentConfiguration() {
        String type = get("present.type");
        // Without present.type no present dispenser is configured. The cost is set only when
        // present; the host and port may be null.
        if (type == null) {
            return null;
        }
        DispenserOptions o = new DispenserOptions();
        if (getInt("present.cost") != null) o.setCost(getInt("present.cost"));
        DispenserNetworkOptions no = new DispenserNetworkOptions();
        no.setHost(get("present.host"));
        no.setPort(getInt("present.port"));
        return new PresentConfiguration(type, get("present.driver"), o, no);
    }

    // ---- экран

    /**
     * Размер экрана из screen.size (ШxВ), иначе границы основного монитора
     */
    public Rectangle getScreenSize() {
        String s = get("screen.size");
        if (s != null) {
            // "1024x768" gives Rectangle(0, 0, 1024, 768). Spaces around the numbers are trimmed,
            // and the separator must be a lowercase x.
            String[] p = s.split("x");
            return new Rectangle(0, 0, Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
        }
        // Without screen.size, a headless JVM yields null and otherwise the bounds of the default
        // screen device are used.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    }

    public Rendering getRendering() {
        String r = get("screen.rendering");
        return r == null ? null : Rendering.valueOf(r);
    }

    public Boolean getShowCursor() {
        // Three states: null when the key is absent or blank, otherwise true only for "true".
        return get("screen.show-cursor") == null ? null : getBool("screen.show-cursor");
    }

    public Boolean getOnTop() {
        return get("screen.on-top") == null ? null : getBool("screen.on-top");
    }

    // ---- чтение/запись значений

    /**
     * Значение ключа; пустое значение - как отсутствующее
     */
    public String get(String key) {
        String v = props.getProperty(key);
        // Values are trimmed and blank values count as missing, so every getter sees " 5 " as "5"
        // and "  " as absent.
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private String get(String key, String def) {
        String v = get(key);
        // The default also applies when the value is blank.
        return v == null ? def : v;
    }

    /**
     * Меняет значение ключа (null удаляет ключ); в файл попадает при updateConfiguration()
     */
    public void set(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    private Integer getInt(String key) {
        String v = get(key);
        // Integer.valueOf throws NumberFormatException for non-numeric text.
        return v == null ? null : Integer.valueOf(v);
    }

    private boolean getBool(String key) {
        return "true".equalsIgnoreCase(get(key));
    }
}
