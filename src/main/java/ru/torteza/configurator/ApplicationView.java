/*
 * Builds the configurator's main window and keeps the working copy of the terminal's device setup.
 * The constructor goes through a fixed sequence: loadDevices copies device types and ports from
 * Configuration into the maps, the create methods build the tabs and register each class's combos,
 * loadOptions fills the printer, reader and network fields, and updateGui and updateWatchDogTable
 * show the loaded values. The listener classes share the maps through the LazyInitializator
 * methods and call back into updateGui, processScanResult and setModifyState. Nothing is written
 * until exit, when SaveListener runs saveConfiguration if modifyState is set.
 */
package ru.torteza.configurator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdesktop.application.FrameView;

import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.configurator.app.Helper;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.app.listeners.ChangeDocumentListener;
import ru.torteza.configurator.app.listeners.ChangeItemListener;
import ru.torteza.configurator.app.listeners.ConnectListener;
import ru.torteza.configurator.app.listeners.DisconnectListener;
import ru.torteza.configurator.app.listeners.ExitListener;
import ru.torteza.configurator.app.listeners.FolderChooserListener;
import ru.torteza.configurator.app.listeners.InitKkmListener;
import ru.torteza.configurator.app.listeners.IntegerEditListener;
import ru.torteza.configurator.app.listeners.LocalStoreListener;
import ru.torteza.configurator.app.listeners.MappingChannelSelectedListener;
import ru.torteza.configurator.app.listeners.PortConfListener;
import ru.torteza.configurator.app.listeners.PortDetailsListener;
import ru.torteza.configurator.app.listeners.PortSelectedListener;
import ru.torteza.configurator.app.listeners.PrinterPortDetailsListener;
import ru.torteza.configurator.app.listeners.ProximityTypeSelectedListener;
import ru.torteza.configurator.app.listeners.ScanAllHardwareListener;
import ru.torteza.configurator.app.listeners.ScanListener;
import ru.torteza.configurator.app.listeners.ScanModemListener;
import ru.torteza.configurator.app.listeners.ScanPrinterListener;
import ru.torteza.configurator.app.listeners.ScanWatchDogListener;
import ru.torteza.configurator.app.tasks.IppInitTask;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.panels.NetworkPanel;
import ru.torteza.configurator.panels.ProximityPanel;
import ru.torteza.configurator.panels.print.FiscalPrinterPanel;
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.panels.print.PosPrinterPanel;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogDescriptor;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.BasePort;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

/**
 * Главное окно конфигуратора: тип и порт каждого устройства, поиск оборудования, настройка
 * портов, принтеры и инициализация ККМ, проверка приемника наличности, считыватель и путь МППК,
 * ppp-соединения, каналы сторожевого таймера и ключ терминала. Настройки берутся из конфигурации
 * терминала (Configuration) и записываются в нее при выходе, если были изменения.
 */
public class ApplicationView extends FrameView implements LazyInitializator {

    /**
     * Used only in saveConfiguration, to record whether the write succeeded.
     */
    private static final Logger log = Logger.getLogger("gui");

    /** Устройства на последовательном порту со своей строкой на вкладке устройств */
    private static final DeviceClass[] DEVICES = {DeviceClass.CashAcceptor, DeviceClass.CoinAcceptor,
        DeviceClass.Hopper, DeviceClass.CashDispenser, DeviceClass.CardDispenser, DeviceClass.WatchDog,
        DeviceClass.Modem, DeviceClass.BarcodeScanner};

    /** Файлы ключа терминала в домашней директории */
    private static final String PRIVATE_KEY_FILE = "keys" + File.separator + "terminal.key";
    /**
     * Both key paths are relative. saveTerminalKey prefixes them with the application home before
     * writing.
     */
    private static final String SERVER_KEY_FILE = "keys" + File.separator + "server.pub";

    /**
     * Shared by the tabs, buttons, combos and watchdog table, so controls built by this class get
     * the same size.
     */
    private final Font font = new Font("Tahoma", Font.PLAIN, 15);

    /**
     * The singleton is read during construction, and saveConfiguration changes it in place before
     * it writes it out.
     */
    private final Configuration configuration;

    /**
     * Device class to selected port name. A missing key means no port is selected. The name is the
     * key used to find the port object in ports or otherPorts.
     */
    private final Map<DeviceClass, String> devicePorts = new EnumMap<DeviceClass, String>(DeviceClass.class);
    /**
     * Serial ports by name. Because getSerialPort creates and caches one object per name, two
     * device classes on the same port name share one SerialPort and its parameters.
     */
    private final Map<String, SerialPort> ports = new HashMap<String, SerialPort>();
    /** Порты из конфигурации, которые не последовательные (USB, LPT) */
    private final Map<String, Port> otherPorts = new HashMap<String, Port>();
    /**
     * Selected type per device class. It is filled from the configuration, then changed by
     * TypeSelectedListener and by scan results. A missing key and a null value both read back as
     * null, meaning undefined.
     */
    private final Map<DeviceClass, DeviceType> deviceTypes = new EnumMap<DeviceClass, DeviceType>(DeviceClass.class);
    private final Map<DeviceClass, DeviceDescription> deviceNames = new EnumMap<DeviceClass, DeviceDescription>(DeviceClass.class);

    /**
     * Its key set decides which device classes saveConfiguration writes: the eight DEVICES,
     * FiscalPrinter, PosPrinter and ProximityReader.
     */
    private final Map<DeviceClass, JComboBox<ComboBoxItem>> typeComboBoxes = new EnumMap<DeviceClass, JComboBox<ComboBoxItem>>(DeviceClass.class);
    private final Map<DeviceClass, JComboBox<ComboBoxItem>> portComboBoxes = new EnumMap<DeviceClass, JComboBox<ComboBoxItem>>(DeviceClass.class);
    /**
     * Only rows built by addDeviceRow get a label, so the proximity reader has no entry and
     * updateGui skips it.
     */
    private final Map<DeviceClass, JLabel> portLabels = new EnumMap<DeviceClass, JLabel>(DeviceClass.class);

    /** Датчик сторожевого таймера - выбранный канал */
    private final Map<Integer, ComboBoxItem> watchDogMapping = new HashMap<Integer, ComboBoxItem>();
    /**
     * Two columns, switch number and ComboBoxItem channel. updateWatchDogTable rebuilds the rows
     * whenever the watchdog type changes.
     */
    private DefaultTableModel watchDogModel;
    /**
     * A single editor combo for the whole channel column. Its model is replaced with the channels
     * of the current watchdog type.
     */
    private JComboBox<ComboBoxItem> watchDogChannels;

    private final TaskExecutor taskExecutor = new TaskExecutor();
    /**
     * A single worker thread given only to the scan-all listener.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * One manager shared by the modem and watchdog scans, the scan-all listener and the network
     * tab's connect and disconnect buttons.
     */
    private final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Final, but assigned in the constructor only after loadDevices, and read by the scan
     * listeners that the tab builders create.
     */
    private final ScanAllHardwareListener scanAllListener;

    private PrinterPanel printerPanel;
    private PosPrinterPanel posPrinterPanel;
    private IppPrinterPanel ippPanel;
    private ProximityPanel proximityPanel;
    private NetworkPanel networkPanel;
    /**
     * Stays null until loadTerminalKey is called. Only a non-null key is written to the key files
     * on save.
     */
    private TerminalKey terminalKey;
    /**
     * Set by setModifyState, and read only by SaveListener to decide whether exit saves.
     */
    private boolean modifyState;

    /**
     * The dialogs below are created on first use by their getters and then reused, so they keep
     * their state between openings.
     */
    private DigitalKeyboardDialog digitalKeyboard;
    private LetterKeyboardDialog letterKeyboard;
    private PortConfigurator portConfigurator;
    private TestCashinDialog cashinDialog;
    private SelectKeyStoreDialog selectKeyStoreDialog;
    private LoadKeyDialog loadKeyDialog;

    public ApplicationView(Application app) {
        super(app);
        configuration = Configuration.getInstance();
        // Must run before the tabs are built and before updateGui, which selects the loaded types
        // and ports in the combos.
        loadDevices();
        getFrame().setTitle(B.get("ApplicationView.title"));
        // Has to be assigned before the tabs are created. createDevicesPanel, createPrinterPanel
        // and createProximityPanel pass scanAllListener to their scan listeners, and reading it
        // earlier would hand them null.
        scanAllListener = new ScanAllHardwareListener(getFrame(), executorService, this, connectionManager,
                ResourceUtil.getPortsBlacklist(null));

        // Tab creation fills typeComboBoxes, portComboBoxes and portLabels, and sets the panel
        // fields that loadOptions and saveConfiguration use.
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(font);
        tabs.addTab(B.get("ApplicationView.tab.devices"), createDevicesPanel());
        tabs.addTab(B.get("ApplicationView.tab.printer"), createPrinterPanel());
        tabs.addTab(B.get("ApplicationView.tab.reader"), createProximityPanel());
        tabs.addTab(B.get("ApplicationView.tab.network"), createNetworkPanel());
        tabs.addTab(B.get("ApplicationView.tab.watchdog"), createWatchDogPanel());

        JButton scanAllButton = button(B.get("ApplicationView.button.scan-all"));
        scanAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // init() is called on every click, right before the scan runs, so each scan-all
                // starts from a fresh init.
                scanAllListener.init();
                scanAllListener.actionPerformed(e);
            }
        });
        JButton keyButton = button(B.get("ApplicationView.button.key"));
        keyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getSelectKeyStoreDialog().setVisible(true);
            }
        });
        JButton exitButton = button(B.get("ApplicationView.button.exit"));
        exitButton.addActionListener(new ExitListener(getApplication()));
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(scanAllButton);
        bottom.add(keyButton);
        bottom.add(exitButton);

        JPanel main = new JPanel(new BorderLayout(5, 5));
        main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        main.add(tabs, BorderLayout.CENTER);
        main.add(bottom, BorderLayout.SOUTH);
        setComponent(main);
        // Runs after the panels exist, because it calls methods on printerPanel, posPrinterPanel,
        // proximityPanel and networkPanel.
        loadOptions();
        // Selects the types and ports copied by loadDevices in every registered combo, and fills
        // the port parameter labels.
        updateGui();
        // Needs both watchDogModel from createWatchDogPanel and the watchdog type from
        // loadDevices.
        updateWatchDogTable();
        app.addExitListener(new SaveListener());
        // The selections made while the window was built can fire the item listeners added in
        // addDeviceRow. Resetting here makes the window open unmodified and shows the plain title.
        setModifyState(false);
    }

    private JButton button(String text) {
        JButton b = new JButton(text);
        b.setFont(font);
        return b;
    }

    private JComboBox<ComboBoxItem> combo(List<ComboBoxItem> items) {
        // The model is built from a copy of the list, so later changes to items do not affect the
        // combo.
        JComboBox<ComboBoxItem> c = new JComboBox<ComboBoxItem>(new DefaultComboBoxModel<ComboBoxItem>(items.toArray(new ComboBoxItem[items.size()])));
        c.setFont(font);
        // размеры по шрифту сразу, а не после показа окна: окно по умолчанию вмещает строку
        c.updateUI();
        return c;
    }

    private static DefaultComboBoxModel<ComboBoxItem> model(List<ComboBoxItem> items) {
        return new DefaultComboBoxModel<ComboBoxItem>(items.toArray(new ComboBoxItem[items.size()]));
    }

    /**
     * Пустой пункт и порты, найденные в системе
     */
    private List<ComboBoxItem> portsModel() {
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        // The first entry carries a null value and means no port. Selecting it puts a null port
        // name into devicePorts through the port listener.
        model.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        // The scan may return null, which leaves only the undefined entry. The names are sorted as
        // plain strings, so, for example, COM10 comes before COM2.
        String[] names = PortScanner.scanSerial();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String name : names) {
                model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
            }
        }
        return model;
    }

    /**
     * Пункты 0..max и значение current, если его среди них нет
     */
    private static List<ComboBoxItem> intModel(int max, int current) {
        // For example, intModel(3, 5) gives 0, 1, 2, 3, 5 and intModel(3, 2) gives 0, 1, 2, 3. An
        // out-of-range current value is appended last so that select can still show it.
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        for (int i = 0; i <= max; i++) {
            model.add(new ComboBoxItem(i, String.valueOf(i)));
        }
        if (current < 0 || current > max) {
            model.add(new ComboBoxItem(current, String.valueOf(current)));
        }
        return model;
    }

    /**
     * Тип и порт устройства класса dc; выбор типа запоминается в deviceTypes
     */
    private void addDeviceRow(JPanel panel, final DeviceClass dc, JComponent... extra) {
        // The undefined and type entries come from NameExtractor. TypeSelectedListener records a
        // choice in deviceTypes, and ChangeItemListener is attached to the same combo.
        JComboBox<ComboBoxItem> type = combo(NameExtractor.getModelByType(dc));
        type.addItemListener(new TypeSelectedListener(dc));
        type.addItemListener(new ChangeItemListener(this));
        JComboBox<ComboBoxItem> port = combo(portsModel());
        port.addItemListener(new PortSelectedListener(dc, this));
        port.addItemListener(new ChangeItemListener(this));
        // Registering both combos lets updateGui select stored values and lets saveConfiguration
        // include this class.
        typeComboBoxes.put(dc, type);
        portComboBoxes.put(dc, port);
        // Starts empty. updateGui fills it with the parameters of the port selected for this
        // class.
        JLabel portLabel = new JLabel();
        portLabels.put(dc, portLabel);
        JButton portButton = button(B.get("ApplicationView.button.port"));
        portButton.addActionListener(new PortDetailsListener(dc, this));

        // строка умещается в окно по умолчанию (816x639): параметры порта - под кнопкой порта
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 5));
        JLabel title = new JLabel(NameExtractor.getDeviceClassName(dc));
        title.setFont(font);
        // The fixed 160-pixel label width keeps the type combos lined up across rows of different
        // device names.
        title.setPreferredSize(new java.awt.Dimension(160, 30));
        row.add(title);
        row.add(type);
        row.add(port);
        JPanel portPanel = new JPanel(new BorderLayout());
        portPanel.add(portButton, BorderLayout.CENTER);
        portPanel.add(portLabel, BorderLayout.SOUTH);
        row.add(portPanel);
        // The extra buttons follow the port button, in the order they were passed.
        for (JComponent c : extra) {
            row.add(c);
        }
        panel.add(row);
    }

    private JPanel createDevicesPanel() {
        // Zero rows with one column: the grid grows one full-width row per added component.
        JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
        for (final DeviceClass dc : DEVICES) {
            JButton scan = button(B.get("ApplicationView.button.scan"));
            // The modem and the watchdog have their own scan listeners, which get the task
            // executor and the connection manager. Every other class uses the generic
            // ScanListener.
            if (dc == DeviceClass.Modem) {
                scan.addActionListener(new ScanModemListener(scanAllListener, taskExecutor, connectionManager));
            } else if (dc == DeviceClass.WatchDog) {
                scan.addActionListener(new ScanWatchDogListener(scanAllListener, taskExecutor, connectionManager));
            } else {
                scan.addActionListener(new ScanListener(dc, scanAllListener));
            }
            // Only the cash and coin acceptors get a test button, placed after their scan button.
            if (dc == DeviceClass.CashAcceptor || dc == DeviceClass.CoinAcceptor) {
                JButton test = button(B.get("ApplicationView.button.test"));
                test.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TestCashinDialog d = getCashinDialog();
                        // The type and port are read at click time, so the test uses the current
                        // selection. getSerialPort returns null when no port is chosen for the
                        // class.
                        d.init(deviceTypes.get(dc), getSerialPort(dc));
                        d.setLocationRelativeTo(getFrame());
                        d.setVisible(true);
                    }
                });
                addDeviceRow(panel, dc, scan, test);
            } else {
                addDeviceRow(panel, dc, scan);
            }
        }
        return panel;
    }

    private JPanel createPrinterPanel() {
        printerPanel = new PrinterPanel();
        List<ComboBoxItem> classes = new LinkedList<ComboBoxItem>();
        // A null value means no printer class. saveConfiguration stores whatever this combo holds
        // as the printer class.
        classes.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        for (DeviceClass dc : new DeviceClass[] {DeviceClass.FiscalPrinter, DeviceClass.PosPrinter, DeviceClass.IppPrinter}) {
            classes.add(new ComboBoxItem(dc, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceClassName(dc))));
        }
        printerPanel.getTypeComboBox().setModel(model(classes));
        KkmOptions kkm = configuration.getKkmOptions();
        // The presenter list covers modes 0 to 3. A null stored mode is treated as 0 here only to
        // build the list, so no extra item is added for it.
        printerPanel.getFiscalPrinterPanel().getPresenterComboBox().setModel(
                model(intModel(3, kkm.getPresenterMode() == null ? 0 : kkm.getPresenterMode())));

        JPanel devices = new JPanel(new GridLayout(0, 1, 5, 5));
        JButton scan = button(B.get("ApplicationView.button.scan"));
        scan.addActionListener(new ScanPrinterListener(printerPanel, scanAllListener));
        JButton init = button(B.get("ApplicationView.button.kkm-init"));
        init.addActionListener(new InitKkmListener(this, taskExecutor, printerPanel));
        JButton printerPort = button(B.get("ApplicationView.button.printer-port"));
        printerPort.addActionListener(new PrinterPortDetailsListener(printerPanel.getTypeComboBox(), this));
        // The fiscal printer row carries the KKM init button. The POS printer row has no extra
        // button, and the IPP printer gets no device row or port combo.
        addDeviceRow(devices, DeviceClass.FiscalPrinter, init);
        addDeviceRow(devices, DeviceClass.PosPrinter);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(scan);
        buttons.add(printerPort);
        devices.add(buttons);

        posPrinterPanel = new PosPrinterPanel();
        PosPrinterOptions ppo = configuration.getPosPrinterOptions();
        // Line span 0 to 3 and font size 0 to 2, each with the stored value appended when it falls
        // outside that range.
        posPrinterPanel.getLineSpanComboBox().setModel(model(intModel(3, ppo.getSpan())));
        posPrinterPanel.getFontSizeComboBox().setModel(model(intModel(2, ppo.getFontSize())));
        List<ComboBoxItem> encodings = new LinkedList<ComboBoxItem>();
        // The encoding is either undefined (null) or "866". select adds any other stored string
        // when loadOptions runs.
        encodings.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        encodings.add(new ComboBoxItem("866", "866"));
        posPrinterPanel.getEncodingComboBox().setModel(model(encodings));

        ippPanel = new IppPrinterPanel();
        // Queued on the same task executor as the selection task below.
        taskExecutor.execute(new IppInitTask(ippPanel));
        // после заполнения списков выбираются принтер и шрифт из конфигурации
        taskExecutor.execute(new Task(B.get("task.ipp.title")) {
            @Override
            public Object execute() {
                // Nothing is computed. Only onResult matters, and it runs the restore step.
                return null;
            }

            @Override
            public void onResult(Object object) {
                select(ippPanel.getPrintersComboBox(), configuration.getIppPrinterName());
                select(ippPanel.getFontsComboBox(), configuration.getIppPrinterOptions().getFontFamily());
                // The change listeners are added only after the stored printer and font are
                // selected, so restoring them does not count as a user change.
                ippPanel.getPrintersComboBox().addItemListener(new ChangeItemListener(ApplicationView.this));
                ippPanel.getFontsComboBox().addItemListener(new ChangeItemListener(ApplicationView.this));
            }
        });

        JTabbedPane options = new JTabbedPane();
        options.setFont(font);
        options.addTab(B.get("ApplicationView.tab.kkm"), printerPanel);
        options.addTab(B.get("ApplicationView.tab.pos"), posPrinterPanel);
        options.addTab(B.get("ApplicationView.tab.ipp"), ippPanel);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(devices, BorderLayout.NORTH);
        panel.add(options, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createProximityPanel() {
        proximityPanel = new ProximityPanel();
        DeviceClass dc = DeviceClass.ProximityReader;
        JComboBox<ComboBoxItem> type = combo(NameExtractor.getModelByType(dc));
        // The reader type goes through ProximityTypeSelectedListener, which gets the proximity
        // panel, instead of TypeSelectedListener.
        type.addItemListener(new ProximityTypeSelectedListener(this, dc, proximityPanel));
        type.addItemListener(new ChangeItemListener(this));
        typeComboBoxes.put(dc, type);
        // The port combo belongs to the proximity panel. It gets the same
        // undefined-plus-scanned-ports model as the device rows.
        JComboBox<ComboBoxItem> port = proximityPanel.getPortsComboBox();
        port.setModel(model(portsModel()));
        port.addItemListener(new PortSelectedListener(dc, this));
        port.addItemListener(new ChangeItemListener(this));
        // Registered without a port label, so updateGui only selects the port here.
        portComboBoxes.put(dc, port);
        // Both the scan button and the test button run a ScanListener for the reader class.
        proximityPanel.getScanReaderButton().addActionListener(new ScanListener(dc, scanAllListener));
        proximityPanel.getTestButton().addActionListener(new ScanListener(dc, scanAllListener));
        proximityPanel.getScanPortsButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // After a rescan, updateGui selects the stored port again. select adds its name
                // back if the new list lacks it.
                proximityPanel.getPortsComboBox().setModel(model(portsModel()));
                updateGui();
            }
        });
        proximityPanel.getPortConfButton().addActionListener(new PortDetailsListener(dc, this));
        proximityPanel.getMppkPathButton().addActionListener(new FolderChooserListener(getFrame(), proximityPanel.getMppkPathTextField()));
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(type, BorderLayout.NORTH);
        panel.add(proximityPanel, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createNetworkPanel() {
        networkPanel = new NetworkPanel();
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        for (String name : connectionManager.getConnectionsList()) {
            model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
        }
        networkPanel.getConnectionsComboBox().setModel(model(model));
        JButton connect = button(B.get("ApplicationView.button.connect"));
        connect.addActionListener(new ConnectListener(this, taskExecutor, networkPanel, connectionManager));
        JButton disconnect = button(B.get("ApplicationView.button.disconnect"));
        disconnect.addActionListener(new DisconnectListener(this, taskExecutor, connectionManager));
        networkPanel.add(connect);
        networkPanel.add(disconnect);
        return networkPanel;
    }

    /**
     * Таблица датчиков сторожевого таймера: номер датчика и канал события
     */
    private JComponent createWatchDogPanel() {
        watchDogModel = new DefaultTableModel(new Object[] {B.get("ApplicationView.watchdog.switch"),
            B.get("ApplicationView.watchdog.channel")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the channel column is editable. The switch numbers are fixed by the
                // watchdog type.
                return column == 1;
            }
        };
        JTable table = new JTable(watchDogModel);
        table.setFont(font);
        table.setRowHeight(30);
        // Starts empty. updateWatchDogTable installs the channel list for the current type.
        watchDogChannels = combo(new LinkedList<ComboBoxItem>());
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(watchDogChannels));
        // Table edits reach MappingChannelSelectedListener together with watchDogMapping, which
        // saveConfiguration reads.
        watchDogModel.addTableModelListener(new MappingChannelSelectedListener(this, watchDogMapping, watchDogModel));
        return new JScrollPane(table);
    }

    /**
     * Датчики и каналы выбранного типа сторожевого таймера; выбор канала берется из конфигурации,
     * иначе из сопоставления типа по умолчанию
     */
    private void updateWatchDogTable() {
        DeviceType dt = deviceTypes.get(DeviceClass.WatchDog);
        // Without a watchdog type, an empty descriptor is used.
        WatchDogDescriptor wd = dt == null ? new WatchDogDescriptor() : WatchDogFactory.createDescriptor(dt);
        List<ComboBoxItem> channels = NameExtractor.getWatchDogChannelsModel(wd);
        watchDogChannels.setModel(model(channels));
        // Channels saved in the configuration for each switch number.
        Map<Integer, EventListener.Event.Channel> saved = configuration.getWatchDogSettings().getSwitchMap();
        watchDogModel.setRowCount(0);
        watchDogMapping.clear();
        // The TreeSet lists the switches in ascending order, whatever order the descriptor gives.
        for (Integer sw : new TreeSet<Integer>(wd.getSwitches())) {
            // A saved channel wins over the type's default mapping. A switch with neither gets a
            // null channel.
            EventListener.Event.Channel ch = saved.containsKey(sw) ? saved.get(sw) : wd.getDefaultMapping().get(sw);
            int i = channels.indexOf(new ComboBoxItem(ch, ""));
            // The channel is looked up with an empty-titled item. If it is not found (i is -1),
            // the row falls back to the first item in the channel list.
            ComboBoxItem item = channels.get(i < 0 ? 0 : i);
            // The mapping is rebuilt along with the rows. A type change therefore discards unsaved
            // table edits and reloads saved or default channels.
            watchDogMapping.put(sw, item);
            watchDogModel.addRow(new Object[] {sw, item});
        }
    }

    /**
     * Типы и порты устройств из конфигурации
     */
    private void loadDevices() {
        for (DeviceClass dc : DeviceClass.values()) {
            DeviceConfiguration<? extends Port> d = configuration.getDeviceConfiguration(dc);
            // Classes with no configuration get no entries in the maps, so they show as undefined.
            if (d == null) {
                continue;
            }
            // A configuration may have a port but no type, or the reverse. Each is copied only
            // when present.
            if (d.getDeviceType() != null) {
                deviceTypes.put(dc, d.getDeviceType());
            }
            Port p = d.getPort();
            if (p != null) {
                devicePorts.put(dc, p.getName());
                // Configured serial ports keep their stored object and parameters. USB and LPT
                // ports go to otherPorts under their names.
                if (p instanceof SerialPort) {
                    ports.put(p.getName(), (SerialPort) p);
                } else {
                    otherPorts.put(p.getName(), p);
                }
            }
        }
    }

    /**
     * Принтер, считыватель и соединение из конфигурации; поля помечают изменения
     */
    private void loadOptions() {
        select(printerPanel.getTypeComboBox(), configuration.getPrinterClass());
        // Each listener is attached after its field is filled, here and below, so loading does not
        // mark the window modified.
        printerPanel.getTypeComboBox().addItemListener(new ChangeItemListener(this));

        FiscalPrinterPanel fpp = printerPanel.getFiscalPrinterPanel();
        KkmOptions kkm = configuration.getKkmOptions();
        select(fpp.getPresenterComboBox(), kkm.getPresenterMode());
        // text turns null values into empty fields.
        fpp.getScrollTextField().setText(text(kkm.getScroll()));
        fpp.getPrintWidthTextField().setText(text(kkm.getWidth()));
        fpp.getAdminPasswordTextField().setText(text(kkm.getAdminPassword()));
        fpp.getOperPasswordTextField().setText(text(kkm.getOperatorPassword()));
        fpp.getPrinterModeCheckBox().setSelected(configuration.isFiscalPrinterMode());
        fpp.getPresenterComboBox().addItemListener(new ChangeItemListener(this));
        fpp.getPrinterModeCheckBox().addItemListener(new ChangeItemListener(this));
        watch(fpp.getScrollTextField(), fpp.getPrintWidthTextField(), fpp.getAdminPasswordTextField(), fpp.getOperPasswordTextField());
        // Enter opens the keypad with these bounds: scroll 0 to 99, print width 1 to 99.
        number(fpp.getScrollTextField(), 0, 99, "FiscalPrinterPanel.scroll");
        number(fpp.getPrintWidthTextField(), 1, 99, "FiscalPrinterPanel.width");

        PosPrinterOptions ppo = configuration.getPosPrinterOptions();
        posPrinterPanel.getLeftMarginField().setText(String.valueOf(ppo.getLeftMargin()));
        posPrinterPanel.getPrintWidthTextField().setText(String.valueOf(ppo.getWidth()));
        posPrinterPanel.getScrollTextField().setText(String.valueOf(ppo.getScroll()));
        // Dispense goes through text because it may be null. The other three values are always
        // printed with String.valueOf.
        posPrinterPanel.getDispenseTextField().setText(text(ppo.getDispense()));
        select(posPrinterPanel.getLineSpanComboBox(), ppo.getSpan());
        select(posPrinterPanel.getFontSizeComboBox(), ppo.getFontSize());
        select(posPrinterPanel.getEncodingComboBox(), ppo.getEncoding());
        posPrinterPanel.getLineSpanComboBox().addItemListener(new ChangeItemListener(this));
        posPrinterPanel.getFontSizeComboBox().addItemListener(new ChangeItemListener(this));
        posPrinterPanel.getEncodingComboBox().addItemListener(new ChangeItemListener(this));
        watch(posPrinterPanel.getLeftMarginField(), posPrinterPanel.getPrintWidthTextField(),
                posPrinterPanel.getScrollTextField(), posPrinterPanel.getDispenseTextField());
        // The POS printer bounds: margin and scroll 0 to 99, width 1 to 999, dispense 0 to 999.
        number(posPrinterPanel.getLeftMarginField(), 0, 99, "PosPrinterPanel.left-margin");
        number(posPrinterPanel.getPrintWidthTextField(), 1, 999, "PosPrinterPanel.width");
        number(posPrinterPanel.getScrollTextField(), 0, 99, "PosPrinterPanel.scroll");
        number(posPrinterPanel.getDispenseTextField(), 0, 999, "PosPrinterPanel.dispense");

        proximityPanel.getMppkPathTextField().setText(text(configuration.getMppkPath()));
        watch(proximityPanel.getMppkPathTextField());

        // A stored ppp name missing from the current connections list is added by select.
        select(networkPanel.getConnectionsComboBox(), configuration.getPppName());
        networkPanel.getConnectionsComboBox().addItemListener(new ChangeItemListener(this));
    }

    private void watch(JTextField... fields) {
        for (JTextField f : fields) {
            f.getDocument().addDocumentListener(new ChangeDocumentListener(this));
        }
    }

    /**
     * Числовое поле: Enter открывает цифровую клавиатуру, которая принимает целое от min до max
     */
    private void number(JTextField field, int min, int max, String titleKey) {
        field.addActionListener(new IntegerEditListener(min, max, B.get(titleKey), field, this));
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Returns the value behind the selection, or null when nothing is selected.
     */
    private static Object selected(JComboBox<ComboBoxItem> combo) {
        ComboBoxItem item = (ComboBoxItem) combo.getSelectedItem();
        return item == null ? null : item.getObject();
    }

    /**
     * Переносит выбранное в окне в конфигурацию терминала и записывает ее в файл
     */
    private void saveConfiguration() {
        // Only classes with a type combo are written. The IPP printer and any other class keep
        // their existing device configuration.
        for (DeviceClass dc : typeComboBoxes.keySet()) {
            DeviceType dt = deviceTypes.get(dc);
            String name = devicePorts.get(dc);
            // With no port name the port is null. Otherwise a non-serial port found by name is
            // used; failing that, getSerialPort returns the cached SerialPort or creates one.
            Port port = name == null ? null : otherPorts.containsKey(name) ? otherPorts.get(name) : getSerialPort(dc);
            // With neither type nor port, the class's configuration is set to null. A type with no
            // port is stored as a DeviceConfiguration with a null port.
            configuration.setDeviceConfiguration(dc, dt == null && port == null ? null : new DeviceConfiguration<Port>(dt, port));
        }

        configuration.setPrinterClass((DeviceClass) selected(printerPanel.getTypeComboBox()));
        KkmOptions kkm = Helper.extractOption(printerPanel.getFiscalPrinterPanel());
        KkmOptions kkmConf = configuration.getKkmOptions();
        kkmConf.setPresenterMode(kkm.getPresenterMode());
        kkmConf.setScroll(kkm.getScroll());
        kkmConf.setWidth(kkm.getWidth());
        // A null password from the panel leaves the stored one unchanged. Presenter mode, scroll
        // and width are always overwritten.
        if (kkm.getAdminPassword() != null) {
            kkmConf.setAdminPassword(kkm.getAdminPassword());
        }
        if (kkm.getOperatorPassword() != null) {
            kkmConf.setOperatorPassword(kkm.getOperatorPassword());
        }
        // The checkbox is stored as the string "true" or "false".
        configuration.set("printer.fiscal-mode", String.valueOf(printerPanel.getFiscalPrinterPanel().getPrinterModeCheckBox().isSelected()));
        PosPrinterOptions ppo = Helper.extractPosPrinterOptions(posPrinterPanel);
        PosPrinterOptions ppoConf = configuration.getPosPrinterOptions();
        ppoConf.setLeftMargin(ppo.getLeftMargin());
        ppoConf.setWidth(ppo.getWidth());
        ppoConf.setScroll(ppo.getScroll());
        ppoConf.setDispense(ppo.getDispense());
        ppoConf.setSpan(ppo.getSpan());
        ppoConf.setFontSize(ppo.getFontSize());
        ppoConf.setEncoding(ppo.getEncoding());
        // A null is stored when no IPP printer or font is selected.
        configuration.set("printer.ipp.name", (String) selected(ippPanel.getPrintersComboBox()));
        configuration.set("printer.ipp.font-family", (String) selected(ippPanel.getFontsComboBox()));

        String mppk = proximityPanel.getMppkPathTextField().getText().trim();
        // A blank path, or one made only of spaces, is stored as null.
        configuration.set("mppk.path", mppk.isEmpty() ? null : mppk);

        String ppp = (String) selected(networkPanel.getConnectionsComboBox());
        // With no connection selected, the stored ppp name is kept.
        if (ppp != null) {
            configuration.set("ppp.name", ppp);
        }

        for (Map.Entry<Integer, ComboBoxItem> e : watchDogMapping.entrySet()) {
            Object ch = e.getValue() == null ? null : e.getValue().getObject();
            // Each switch N is stored under watchdog.switch.N as the channel's enum name, or null
            // when it has no channel.
            configuration.set("watchdog.switch." + e.getKey(), ch == null ? null : ((EventListener.Event.Channel) ch).name());
        }

        try {
            // The key goes first because saveTerminalKey changes the connector settings, which
            // updateConfiguration then writes. If it throws, the configuration is not written at
            // all.
            if (terminalKey != null) {
                saveTerminalKey();
            }
            configuration.updateConfiguration();
            log.info("Конфигурация сохранена");
        } catch (Exception ex) {
            log.error("Конфигурация не сохранена", ex);
            getDialog(B.get("ApplicationView.save.error") + ex.getMessage(), true);
        }
    }

    /**
     * Ключи терминала и сервера - в файлы, адрес и порты сервера, номер точки и файлы ключей - в
     * настройки коннектора
     */
    private void saveTerminalKey() throws Exception {
        // Both key files sit under the application home's keys directory.
        File privateKey = new File(PathUtils.getAppHome() + File.separator + PRIVATE_KEY_FILE);
        File serverKey = new File(PathUtils.getAppHome() + File.separator + SERVER_KEY_FILE);
        FileUtils.writeStringToFile(privateKey, terminalKey.getPrivateKey(), "utf-8");
        FileUtils.writeStringToFile(serverKey, terminalKey.getOpenServerKey(), "utf-8");
        ConnectorConfiguration cc = configuration.getDefaultConnectorConfiguration();
        // If there is no default connector yet, one of type ws is created and registered before
        // its parameters are filled.
        if (cc == null) {
            cc = new ConnectorConfiguration("ws", null);
            configuration.setDefaultConnectorConfiguration(cc);
        }
        // point, server, port, http-port and both key paths are overwritten on every save. Any
        // other parameters stay as they are.
        Map<String, String> params = cc.getParams();
        params.put("point", String.valueOf(terminalKey.getPoint()));
        params.put("server", terminalKey.getServerAddress());
        params.put("port", String.valueOf(terminalKey.getHttpsPort()));
        params.put("http-port", String.valueOf(terminalKey.getHttpPort()));
        // https is set only when no scheme is stored, so an existing scheme is kept.
        if (params.get("scheme") == null) {
            params.put("scheme", "https");
        }
        // The paths are stored as built: application home, separator, then the relative key path.
        params.put("private-key", privateKey.getPath());
        params.put("public-key", serverKey.getPath());
    }

    /**
     * При выходе из программы записывает конфигурацию, если в окне были изменения
     */
    private class SaveListener implements org.jdesktop.application.Application.ExitListener {

        @Override
        public boolean canExit(EventObject event) {
            // Never vetoes exit. Saving happens in willExit, and its errors are reported without
            // stopping the exit.
            return true;
        }

        @Override
        public void willExit(EventObject event) {
            // With no changes, exit writes nothing, not even a loaded terminal key.
            if (modifyState) {
                saveConfiguration();
            }
        }
    }

    /**
     * Запоминает выбранный тип устройства
     */
    private class TypeSelectedListener implements ItemListener {
        private DeviceClass dc;

        TypeSelectedListener(DeviceClass dc) {
            this.dc = dc;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Changing a selection also fires a DESELECTED event for the old item, which is
            // ignored here.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // The undefined entry carries null, so picking it stores a null type that reads
                // back like a missing one.
                deviceTypes.put(dc, (DeviceType) ((ComboBoxItem) e.getItem()).getObject());
                // A new watchdog type changes the switch and channel lists, so the table is
                // rebuilt.
                if (dc == DeviceClass.WatchDog) {
                    updateWatchDogTable();
                }
                updateGui();
            }
        }
    }

    @Override
    public DigitalKeyboardDialog getDigitalKeyboard() {
        // Built once with the main frame as owner, then reused.
        if (digitalKeyboard == null) {
            digitalKeyboard = new DigitalKeyboardDialog(getFrame(), true);
            digitalKeyboard.setLocationRelativeTo(null);
        }
        return digitalKeyboard;
    }

    @Override
    public LetterKeyboardDialog getLetterKeyboard() {
        if (letterKeyboard == null) {
            // The owner is a null Dialog, which picks the Dialog-owner constructor.
            letterKeyboard = new LetterKeyboardDialog((Dialog) null, true);
            letterKeyboard.setLocationRelativeTo(null);
        }
        return letterKeyboard;
    }

    @Override
    public PortConfigurator getPortConfigurator() {
        if (portConfigurator == null) {
            portConfigurator = new PortConfigurator(getFrame(), true, new PortConfListener(this));
            portConfigurator.setLocationRelativeTo(null);
        }
        return portConfigurator;
    }

    /**
     * Показывает сообщение
     */
    @Override
    public InfoDialog getDialog(String text, boolean modal) {
        // A new dialog is made on every call. When modal is true, setVisible blocks until it is
        // closed, so the method returns after the user dismisses it.
        InfoDialog dialog = new InfoDialog(getFrame(), modal);
        dialog.setText(text);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        return dialog;
    }

    @Override
    public TestCashinDialog getCashinDialog() {
        if (cashinDialog == null) {
            // Not positioned here. The test button places it relative to the frame before each
            // showing.
            cashinDialog = new TestCashinDialog(getFrame(), true);
        }
        return cashinDialog;
    }

    @Override
    public SelectKeyStoreDialog getSelectKeyStoreDialog() {
        if (selectKeyStoreDialog == null) {
            selectKeyStoreDialog = new SelectKeyStoreDialog(getFrame(), true, new LocalStoreListener(getFrame(), this));
            selectKeyStoreDialog.setLocationRelativeTo(null);
        }
        return selectKeyStoreDialog;
    }

    @Override
    public LoadKeyDialog getLoadKeyDialog() {
        if (loadKeyDialog == null) {
            loadKeyDialog = new LoadKeyDialog(getFrame(), true, this, taskExecutor);
            loadKeyDialog.setLocationRelativeTo(null);
        }
        return loadKeyDialog;
    }

    /**
     * Ключ записывается в конфигурацию вместе с остальными настройками при выходе
     */
    @Override
    public void loadTerminalKey(TerminalKey tk) {
        // Only kept in memory. The key files and connector settings are written by
        // saveConfiguration on exit.
        terminalKey = tk;
        // Marks the window modified so that exit saves even if nothing else changed.
        setModifyState(true);
        getDialog(MessageFormat.format(B.get("ApplicationView.key.loaded"), String.valueOf(tk.getPoint()), tk.getServerAddress()), true);
    }

    /**
     * Порт, выбранный для устройства; один объект SerialPort на имя порта
     */
    @Override
    public SerialPort getSerialPort(DeviceClass dc) {
        String name = devicePorts.get(dc);
        if (name == null) {
            return null;
        }
        // Any name not yet cached, including one picked from a combo, gets a new SerialPort with
        // no stored parameters.
        SerialPort sp = ports.get(name);
        if (sp == null) {
            sp = new SerialPort(name);
            ports.put(name, sp);
        }
        return sp;
    }

    @Override
    public Map<DeviceClass, String> getDevicePorts() {
        // This getter and the three below return the live maps, so listeners that change them
        // change this view's state directly.
        return devicePorts;
    }

    @Override
    public Map<String, SerialPort> getPorts() {
        return ports;
    }

    @Override
    public Map<DeviceClass, DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    @Override
    public Map<DeviceClass, DeviceDescription> getDeviceNames() {
        return deviceNames;
    }

    @Override
    public void setModifyState(boolean modifyState) {
        this.modifyState = modifyState;
        getFrame().setTitle(B.get(modifyState ? "ApplicationView.title.modified" : "ApplicationView.title"));
    }

    /**
     * Найденное устройство каждого класса получает найденный тип и порт
     */
    @Override
    public void processScanResult(List<DeviceClass> foundDevices, Map<BasePort, DeviceType> mplDevices) {
        // found stays false when every scanned entry has a null type, and the modified state is
        // then left alone.
        boolean found = false;
        for (Map.Entry<BasePort, DeviceType> e : mplDevices.entrySet()) {
            // Ports where no device was recognized carry a null type and are skipped.
            if (e.getValue() == null) {
                continue;
            }
            // The class comes from the found type. If two ports report the same class, the one
            // iterated last sets the type and port.
            DeviceClass dc = e.getValue().getDeviceClass();
            deviceTypes.put(dc, e.getValue());
            devicePorts.put(dc, e.getKey().getName());
            if (e.getKey() instanceof SerialPort) {
                ports.put(e.getKey().getName(), (SerialPort) e.getKey());
            } else if (e.getKey() instanceof Port) {
                otherPorts.put(e.getKey().getName(), (Port) e.getKey());
            }
            found = true;
        }
        if (found) {
            setModifyState(true);
        }
        // Always refreshes the combos, even when nothing was found.
        updateGui();
    }

    /**
     * Показывает в списках выбранные типы и порты и параметры портов
     */
    @Override
    public void updateGui() {
        // Every registered type combo is synced, and then every port combo and its parameter
        // label, from the maps.
        for (Map.Entry<DeviceClass, JComboBox<ComboBoxItem>> e : typeComboBoxes.entrySet()) {
            select(e.getValue(), deviceTypes.get(e.getKey()));
        }
        for (Map.Entry<DeviceClass, JComboBox<ComboBoxItem>> e : portComboBoxes.entrySet()) {
            select(e.getValue(), devicePorts.get(e.getKey()));
            JLabel label = portLabels.get(e.getKey());
            // The proximity reader has no label. For the others, getSerialPort may create and
            // cache a SerialPort for the selected name.
            if (label != null) {
                label.setText(NameExtractor.getPortDescription(getSerialPort(e.getKey())));
            }
        }
    }

    /**
     * Выбирает пункт со значением value; имя (порт, принтер) или тип из конфигурации, которых нет в
     * списке, добавляются
     */
    private void select(JComboBox<ComboBoxItem> combo, Object value) {
        // The probe carries only the value with an empty title. JComboBox.setSelectedItem selects
        // the equal element already in the model.
        ComboBoxItem item = new ComboBoxItem(value, "");
        DefaultComboBoxModel<ComboBoxItem> model = (DefaultComboBoxModel<ComboBoxItem>) combo.getModel();
        // A stored string or type missing from the list is appended, with a title from
        // NameExtractor, so stored values are never lost from view. Any other value is only
        // selected.
        if (value instanceof String && model.getIndexOf(item) < 0) {
            model.addElement(new ComboBoxItem(value, NameExtractor.getComboBoxTitle((String) value)));
        } else if (value instanceof DeviceType && model.getIndexOf(item) < 0) {
            model.addElement(new ComboBoxItem(value, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceName((DeviceType) value))));
        }
        // Selecting only when the selection differs avoids firing item listeners, and with them
        // change marking, for a value already shown.
        if (!item.equals(combo.getSelectedItem())) {
            combo.setSelectedItem(item);
        }
    }
}
