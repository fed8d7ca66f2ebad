/*
 * Dialog that edits a serial port's speed, data bits, stop bits and parity. init loads a port into
 * the controls and must run before each showing. save builds SerialParams from the four
 * selections, hides the dialog and gives the listener a new SerialPort with the original name.
 * Cancel, Escape and the close button only hide the dialog, so the listener is not called and the
 * loaded port is untouched.
 */
package ru.torteza.configurator.serial;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.configurator.resources.B;

/**
 * Параметры последовательного порта. "Сохранить" передает слушателю новый SerialPort с тем же
 * именем и выбранными параметрами; "Отмена" оставляет порт как был.
 */
public class PortConfigurator extends JDialog {

    /**
     * These are the only speeds on offer; if a port's stored speed is not among them, init leaves
     * the speed selection unchanged.
     */
    private static final Integer[] SPEEDS = {1200, 2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200};

    private PortConfiguratorListener listener;
    private SerialPort port;
    private JLabel nameLabel;
    private JComboBox<Integer> speedComboBox;
    private JComboBox<DataBits> dataBitsComboBox;
    private JComboBox<StopBits> stopBitsComboBox;
    private JComboBox<Parity> parityComboBox;

    /**
     * The listener is fixed for the dialog's whole life, and the Escape binding made here holds
     * for every later showing.
     */
    public PortConfigurator(Frame parent, boolean modal, PortConfiguratorListener listener) {
        super(parent, modal);
        this.listener = listener;
        initComponents();
        DialogUtils.setEscapeAction(this);
    }

    /**
     * Показывает параметры порта; вызывать перед каждым показом
     */
    public void init(SerialPort port) {
        // The port is kept so that save can reuse its name in the new SerialPort.
        this.port = port;
        SerialParams sp = port.getParams();
        nameLabel.setText(port.getName());
        // setSelectedItem matches by equals, so the stored speed must equal one of the SPEEDS
        // entries to be selected. The enum lists are built from values(), so they hold every
        // constant.
        speedComboBox.setSelectedItem(sp.getSpeed());
        dataBitsComboBox.setSelectedItem(sp.getDataBits());
        stopBitsComboBox.setSelectedItem(sp.getStopBits());
        parityComboBox.setSelectedItem(sp.getParity());
    }

    private void initComponents() {
        // Hiding instead of disposing lets one instance be reused through repeated init calls.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setResizable(false);
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        nameLabel = new JLabel();
        speedComboBox = new JComboBox<Integer>(SPEEDS);
        dataBitsComboBox = new JComboBox<DataBits>(DataBits.values());
        stopBitsComboBox = new JComboBox<StopBits>(StopBits.values());
        parityComboBox = new JComboBox<Parity>(Parity.values());

        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        String[] titles = {B.get("PortConfigurator.port"), B.get("PortConfigurator.speed"), B.get("PortConfigurator.data-bits"),
            B.get("PortConfigurator.stop-bits"), B.get("PortConfigurator.parity")};
        // This array runs parallel to titles, so row i pairs titles[i] with comps[i]. The first
        // row shows the port name as a read-only label.
        JComponent[] comps = {nameLabel, speedComboBox, dataBitsComboBox, stopBitsComboBox, parityComboBox};
        for (int i = 0; i < titles.length; i++) {
            JLabel label = new JLabel(titles[i]);
            label.setFont(font);
            comps[i].setFont(font);
            fields.add(label);
            fields.add(comps[i]);
        }

        JButton cancelButton = new JButton(B.get("dialog.cancel"));
        cancelButton.setFont(font);
        // Cancel only hides the dialog and makes no listener call, so the caller keeps its old
        // port.
        DialogUtils.addCloseAction(cancelButton, this);
        JButton saveButton = new JButton(B.get("dialog.save"));
        saveButton.setFont(font);
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
        buttons.add(cancelButton);
        buttons.add(saveButton);

        JPanel panel = new JPanel(new BorderLayout(5, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(fields, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
    }

    private void save() {
        // The list is built from SPEEDS, starts with its first entry selected and is not editable,
        // so the cast always yields one of those speeds.
        int speed = (Integer) speedComboBox.getSelectedItem();
        SerialParams params = new SerialParams(speed, (DataBits) dataBitsComboBox.getSelectedItem(),
                (StopBits) stopBitsComboBox.getSelectedItem(), (Parity) parityComboBox.getSelectedItem());
        // The dialog is hidden before the callback runs, so a listener that opens another window
        // finds this one already closed.
        setVisible(false);
        // A new SerialPort is passed and the stored one is left unchanged, so the caller decides
        // whether to adopt the new settings.
        listener.onResult(new SerialPort(port.getName(), params));
    }
}
