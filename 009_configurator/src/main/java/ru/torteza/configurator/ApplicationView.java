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
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdesktop.application.FrameView;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.app.listeners.ChangeItemListener;
import ru.torteza.configurator.app.listeners.ConnectListener;
import ru.torteza.configurator.app.listeners.DisconnectListener;
import ru.torteza.configurator.app.listeners.ExitListener;
import ru.torteza.configurator.app.listeners.InitKkmListener;
import ru.torteza.configurator.app.listeners.LocalStoreListener;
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
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.panels.print.PosPrinterPanel;
import ru.torteza.configurator.panels.print.PrinterPanel;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortScanner;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;

/**
 * Главное окно конфигуратора: тип и порт каждого устройства, поиск оборудования, настройка
 * портов, принтеры и инициализация ККМ, проверка приемника наличности, ppp-соединения и ключ
 * терминала.
 */
public class ApplicationView extends FrameView implements LazyInitializator {

    /** Устройства на последовательном порту со своей строкой на вкладке "Устройства" */
    private static final DeviceClass[] DEVICES = {DeviceClass.CashAcceptor, DeviceClass.CoinAcceptor,
        DeviceClass.Hopper, DeviceClass.CashDispenser, DeviceClass.CardDispenser, DeviceClass.WatchDog,
        DeviceClass.Modem, DeviceClass.BarcodeScanner};

    private final Font font = new Font("Tahoma", 0, 15);

    private final Map<DeviceClass, String> devicePorts = new EnumMap<DeviceClass, String>(DeviceClass.class);
    private final Map<String, SerialPort> ports = new HashMap<String, SerialPort>();
    private final Map<DeviceClass, DeviceType> deviceTypes = new EnumMap<DeviceClass, DeviceType>(DeviceClass.class);
    private final Map<DeviceClass, DeviceDescription> deviceNames = new EnumMap<DeviceClass, DeviceDescription>(DeviceClass.class);

    private final Map<DeviceClass, JComboBox<ComboBoxItem>> typeComboBoxes = new EnumMap<DeviceClass, JComboBox<ComboBoxItem>>(DeviceClass.class);
    private final Map<DeviceClass, JComboBox<ComboBoxItem>> portComboBoxes = new EnumMap<DeviceClass, JComboBox<ComboBoxItem>>(DeviceClass.class);
    private final Map<DeviceClass, JLabel> portLabels = new EnumMap<DeviceClass, JLabel>(DeviceClass.class);

    private final TaskExecutor taskExecutor = new TaskExecutor();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final ConnectionManager connectionManager = new ConnectionManager();
    private final ScanAllHardwareListener scanAllListener;

    private PrinterPanel printerPanel;
    private TerminalKey terminalKey;
    private boolean modifyState;

    private DigitalKeyboardDialog digitalKeyboard;
    private LetterKeyboardDialog letterKeyboard;
    private PortConfigurator portConfigurator;
    private TestCashinDialog cashinDialog;
    private SelectKeyStoreDialog selectKeyStoreDialog;
    private LoadKeyDialog loadKeyDialog;

    public ApplicationView(Application app) {
        super(app);
        getFrame().setTitle("Конфигуратор");
        scanAllListener = new ScanAllHardwareListener(getFrame(), executorService, this, connectionManager, null);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(font);
        tabs.addTab("Устройства", createDevicesPanel());
        tabs.addTab("Принтер", createPrinterPanel());
        tabs.addTab("Считыватель", createProximityPanel());
        tabs.addTab("Сеть", createNetworkPanel());

        JButton scanAllButton = button("Найти все устройства");
        scanAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scanAllListener.init();
                scanAllListener.actionPerformed(e);
            }
        });
        JButton keyButton = button("Ключ терминала");
        keyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getSelectKeyStoreDialog().setVisible(true);
            }
        });
        JButton exitButton = button("Выход");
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
        updateGui();
        modifyState = false;
    }

    private JButton button(String text) {
        JButton b = new JButton(text);
        b.setFont(font);
        return b;
    }

    private JComboBox<ComboBoxItem> combo(List<ComboBoxItem> items) {
        JComboBox<ComboBoxItem> c = new JComboBox<ComboBoxItem>(new DefaultComboBoxModel<ComboBoxItem>(items.toArray(new ComboBoxItem[items.size()])));
        c.setFont(font);
        return c;
    }

    /**
     * Пустой пункт и порты, найденные в системе
     */
    private List<ComboBoxItem> portsModel() {
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        model.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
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
     * Тип и порт устройства класса dc; выбор типа запоминается в deviceTypes
     */
    private void addDeviceRow(JPanel panel, final DeviceClass dc, JComponent... extra) {
        JComboBox<ComboBoxItem> type = combo(NameExtractor.getModelByType(dc));
        type.addItemListener(new TypeSelectedListener(dc));
        type.addItemListener(new ChangeItemListener(this));
        JComboBox<ComboBoxItem> port = combo(portsModel());
        port.addItemListener(new PortSelectedListener(dc, this));
        port.addItemListener(new ChangeItemListener(this));
        typeComboBoxes.put(dc, type);
        portComboBoxes.put(dc, port);
        JLabel portLabel = new JLabel();
        portLabels.put(dc, portLabel);
        JButton portButton = button("Порт...");
        portButton.addActionListener(new PortDetailsListener(dc, this));

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel title = new JLabel(NameExtractor.getDeviceClassName(dc));
        title.setFont(font);
        title.setPreferredSize(new java.awt.Dimension(180, 30));
        row.add(title);
        row.add(type);
        row.add(port);
        row.add(portButton);
        row.add(portLabel);
        for (JComponent c : extra) {
            row.add(c);
        }
        panel.add(row);
    }

    private JPanel createDevicesPanel() {
        JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
        for (final DeviceClass dc : DEVICES) {
            JButton scan = button("Поиск");
            if (dc == DeviceClass.Modem) {
                scan.addActionListener(new ScanModemListener(scanAllListener, taskExecutor, connectionManager));
            } else if (dc == DeviceClass.WatchDog) {
                scan.addActionListener(new ScanWatchDogListener(scanAllListener, taskExecutor, connectionManager));
            } else {
                scan.addActionListener(new ScanListener(dc, scanAllListener));
            }
            if (dc == DeviceClass.CashAcceptor || dc == DeviceClass.CoinAcceptor) {
                JButton test = button("Проверка");
                test.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TestCashinDialog d = getCashinDialog();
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
        classes.add(new ComboBoxItem(DeviceClass.FiscalPrinter, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceClassName(DeviceClass.FiscalPrinter))));
        classes.add(new ComboBoxItem(DeviceClass.PosPrinter, NameExtractor.getComboBoxTitle(NameExtractor.getDeviceClassName(DeviceClass.PosPrinter))));
        printerPanel.getTypeComboBox().setModel(new DefaultComboBoxModel<ComboBoxItem>(classes.toArray(new ComboBoxItem[classes.size()])));
        List<ComboBoxItem> presenter = new LinkedList<ComboBoxItem>();
        for (int i = 0; i <= 3; i++) {
            presenter.add(new ComboBoxItem(i, String.valueOf(i)));
        }
        printerPanel.getFiscalPrinterPanel().getPresenterComboBox().setModel(new DefaultComboBoxModel<ComboBoxItem>(presenter.toArray(new ComboBoxItem[presenter.size()])));

        JPanel devices = new JPanel(new GridLayout(0, 1, 5, 5));
        JButton scan = button("Поиск");
        scan.addActionListener(new ScanPrinterListener(printerPanel, scanAllListener));
        JButton init = button("Инициализация ККМ");
        init.addActionListener(new InitKkmListener(this, taskExecutor, printerPanel));
        JButton printerPort = button("Порт принтера...");
        printerPort.addActionListener(new PrinterPortDetailsListener(printerPanel.getTypeComboBox(), this));
        addDeviceRow(devices, DeviceClass.FiscalPrinter, init);
        addDeviceRow(devices, DeviceClass.PosPrinter);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(scan);
        buttons.add(printerPort);
        devices.add(buttons);

        IppPrinterPanel ippPanel = new IppPrinterPanel();
        taskExecutor.execute(new IppInitTask(ippPanel));

        JTabbedPane options = new JTabbedPane();
        options.setFont(font);
        options.addTab("ККМ", printerPanel);
        options.addTab("Чековый принтер", new PosPrinterPanel());
        options.addTab("Принтер ОС", ippPanel);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(devices, BorderLayout.NORTH);
        panel.add(options, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createProximityPanel() {
        final ProximityPanel proximityPanel = new ProximityPanel();
        DeviceClass dc = DeviceClass.ProximityReader;
        JComboBox<ComboBoxItem> type = combo(NameExtractor.getModelByType(dc));
        type.addItemListener(new ProximityTypeSelectedListener(this, dc, proximityPanel));
        type.addItemListener(new ChangeItemListener(this));
        typeComboBoxes.put(dc, type);
        JComboBox<ComboBoxItem> port = proximityPanel.getPortsComboBox();
        port.setModel(new DefaultComboBoxModel<ComboBoxItem>(portsModel().toArray(new ComboBoxItem[0])));
        port.addItemListener(new PortSelectedListener(dc, this));
        port.addItemListener(new ChangeItemListener(this));
        portComboBoxes.put(dc, port);
        proximityPanel.getScanReaderButton().addActionListener(new ScanListener(dc, scanAllListener));
        proximityPanel.getScanPortsButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                proximityPanel.getPortsComboBox().setModel(new DefaultComboBoxModel<ComboBoxItem>(portsModel().toArray(new ComboBoxItem[0])));
                updateGui();
            }
        });
        proximityPanel.getPortConfButton().addActionListener(new PortDetailsListener(dc, this));
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(type, BorderLayout.NORTH);
        panel.add(proximityPanel, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createNetworkPanel() {
        NetworkPanel networkPanel = new NetworkPanel();
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        for (String name : connectionManager.getConnectionsList()) {
            model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
        }
        networkPanel.getConnectionsComboBox().setModel(new DefaultComboBoxModel<ComboBoxItem>(model.toArray(new ComboBoxItem[model.size()])));
        JButton connect = button("Подключить");
        connect.addActionListener(new ConnectListener(this, taskExecutor, networkPanel, connectionManager));
        JButton disconnect = button("Отключить все");
        disconnect.addActionListener(new DisconnectListener(this, taskExecutor, connectionManager));
        networkPanel.add(connect);
        networkPanel.add(disconnect);
        return networkPanel;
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
            if (e.getStateChange() == ItemEvent.SELECTED) {
                deviceTypes.put(dc, (DeviceType) ((ComboBoxItem) e.getItem()).getObject());
                updateGui();
            }
        }
    }

    @Override
    public DigitalKeyboardDialog getDigitalKeyboard() {
        if (digitalKeyboard == null) {
            digitalKeyboard = new DigitalKeyboardDialog(getFrame(), true);
            digitalKeyboard.setLocationRelativeTo(null);
        }
        return digitalKeyboard;
    }

    @Override
    public LetterKeyboardDialog getLetterKeyboard() {
        if (letterKeyboard == null) {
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
        InfoDialog dialog = new InfoDialog(getFrame(), modal);
        dialog.setText(text);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        return dialog;
    }

    @Override
    public TestCashinDialog getCashinDialog() {
        if (cashinDialog == null) {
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

    @Override
    public void loadTerminalKey(TerminalKey tk) {
        terminalKey = tk;
        setModifyState(true);
        getDialog("Ключ терминала получен: точка " + tk.getPoint() + ", сервер " + tk.getServerAddress(), true);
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
        SerialPort sp = ports.get(name);
        if (sp == null) {
            sp = new SerialPort(name);
            ports.put(name, sp);
        }
        return sp;
    }

    @Override
    public Map<DeviceClass, String> getDevicePorts() {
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
        getFrame().setTitle(modifyState ? "Конфигуратор *" : "Конфигуратор");
    }

    /**
     * Найденное устройство каждого класса получает найденный тип и порт
     */
    @Override
    public void processScanResult(List<DeviceClass> foundDevices, Map<BasePort, DeviceType> mplDevices) {
        for (Map.Entry<BasePort, DeviceType> e : mplDevices.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            DeviceClass dc = e.getValue().getDeviceClass();
            deviceTypes.put(dc, e.getValue());
            devicePorts.put(dc, e.getKey().getName());
            if (e.getKey() instanceof SerialPort) {
                ports.put(e.getKey().getName(), (SerialPort) e.getKey());
            }
        }
        setModifyState(true);
        updateGui();
    }

    /**
     * Показывает в списках выбранные типы и порты и параметры портов
     */
    @Override
    public void updateGui() {
        for (Map.Entry<DeviceClass, JComboBox<ComboBoxItem>> e : typeComboBoxes.entrySet()) {
            select(e.getValue(), deviceTypes.get(e.getKey()));
        }
        for (Map.Entry<DeviceClass, JComboBox<ComboBoxItem>> e : portComboBoxes.entrySet()) {
            select(e.getValue(), devicePorts.get(e.getKey()));
            JLabel label = portLabels.get(e.getKey());
            if (label != null) {
                label.setText(NameExtractor.getPortDescription(getSerialPort(e.getKey())));
            }
        }
    }

    private void select(JComboBox<ComboBoxItem> combo, Object value) {
        ComboBoxItem item = new ComboBoxItem(value, "");
        if (!item.equals(combo.getSelectedItem())) {
            combo.setSelectedItem(item);
        }
    }
}
