/*
 * Builds a fixed admin screen: a left grid of bold title/value label pairs plus two icon buttons
 * on the right. The constructor creates and places every component. init(Locale) then fills the
 * titles, button captions and the Java version. Callers fetch the remaining value labels through
 * the getters and set their text themselves. init must run after construction, and again to change
 * language, because the constructor leaves all text empty.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ru.torteza.app.configuration.SystemProp;

public class StatesPanel {

    private JPanel panel = new JPanel();

    //Labels
    private LabeledClickButton closeServiceMenu;
    private LabeledClickButton refreshNetworkInfoButton;
    private JLabel cashTitleLabel;
    private JLabel cashLabel;
    private JLabel coinTitleLabel;
    private JLabel coinLabel;
    private JLabel diskSpaceLabel;
    private JLabel diskSpaceTitleLabel;
    private JPanel infoPanel;
    private JLabel javaLabel;
    private JLabel javaTitleLabel;
    private JLabel lastConnectLabel;
    private JLabel lastConnectTitleLabel;
    private JLabel networkLabel;
    private JLabel networkTitleLabel;
    private JLabel printerLabel;
    private JLabel printerTitleLabel;
    private JLabel queueLabel;
    private JLabel queueTitleLabel;
    private JLabel stateLabel;
    private JLabel stateTitleLabel;

    private JPanel statesPanel;


    public StatesPanel() {
        // Outer grid: columns are a 10 px margin, a stretching content column (index 1), a 10 px
        // gap, a 230 px button column (index 3) and a 10 px margin. Rows alternate 54 px slots at
        // odd indexes 1..13 with 20 px gaps, then a stretching row 14 and a 10 px bottom margin.
        panel.setLayout(new TableLayout(new double[]{10,TableLayout.FILL,10,230,10}, new double[]{10,54,20,54,20,54,20,54,20,54,20,54,20,54,TableLayout.FILL,10}));

        // Inner grid: a 350 px title column (0), a 10 px gap and a stretching value column (2).
        // The 20 px rows sit at even indexes 0..16, separated by 5 px gaps, so the nine pairs
        // below use rows 0,2,...,16.
        JPanel l = new JPanel(new TableLayout(new double[]{350,10,TableLayout.FILL}, new double[]{20,5,20,5,20,5,20,5,20,5,20,5,20,5,20,5,20,5,TableLayout.FILL}));




        // Each title label goes in column 0 and its value in column 2 of the same row, so a new
        // pair needs the next even row and matching row entries in the layout above.
        cashTitleLabel = createTitleLabel();
        l.add(cashTitleLabel, "0,0");
        cashLabel = createLabel();
        l.add(cashLabel, "2,0");

        coinTitleLabel = createTitleLabel();
        l.add(coinTitleLabel, "0,2");
        coinLabel = createLabel();
        l.add(coinLabel, "2,2");

        printerTitleLabel = createTitleLabel();
        l.add(printerTitleLabel, "0,4");
        printerLabel = createLabel();
        l.add(printerLabel, "2,4");


        networkTitleLabel = createTitleLabel();
        l.add(networkTitleLabel, "0,6");
        networkLabel = createLabel();
        l.add(networkLabel, "2,6");

        lastConnectTitleLabel = createTitleLabel();
        l.add(lastConnectTitleLabel, "0,8");
        lastConnectLabel = createLabel();
        l.add(lastConnectLabel, "2,8");

        stateTitleLabel = createTitleLabel();
        l.add(stateTitleLabel, "0,10");
        stateLabel = createLabel();
        l.add(stateLabel, "2,10");

        javaTitleLabel = createTitleLabel();
        l.add(javaTitleLabel, "0,12");
        javaLabel = createLabel();
        l.add(javaLabel, "2,12");

        diskSpaceTitleLabel = createTitleLabel();
        l.add(diskSpaceTitleLabel, "0,14");
        diskSpaceLabel = createLabel();
        l.add(diskSpaceLabel,"2,14");

        queueTitleLabel = createTitleLabel();
        l.add(queueTitleLabel, "0,16");
        queueLabel = createLabel();
        l.add(queueLabel,"2,16");

        // Spans column 1 from row 1 through row 14, so the label grid takes the full height down
        // to the stretching row.
        panel.add(l,"1,1,1,14");

        refreshNetworkInfoButton = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
        // Cell 3,1 is the first 54 px slot of the right column.
        panel.add(refreshNetworkInfoButton,"3,1");
        
        closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
        // Spans rows 7 to 9 of column 3, giving the close button 54+20+54 = 128 px of height.
        panel.add(closeServiceMenu,"3,7,3,9");

    }

    /**
     * Only the Java version is filled here among the value labels. The other values stay empty
     * until a caller sets them through the getters.
     */
    public void init(Locale locale) {
        javaLabel.setText(SystemProp.getJavaVersion());
        closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close",locale));
        refreshNetworkInfoButton.getTitleLabel().setText(B.get("AdminPanel.statesPanel.refreshNetworkInfoButton.text", locale));
        cashTitleLabel.setText(B.get("AdminPanel.statesPanel.cashTitleLabel.text", locale));
        coinTitleLabel.setText(B.get("AdminPanel.statesPanel.cointTitleLabel.text", locale));
        printerTitleLabel.setText(B.get("AdminPanel.statesPanel.printerTitleLabel.text", locale));
        networkTitleLabel.setText(B.get("AdminPanel.statesPanel.networkTitleLabel.text", locale));
        lastConnectTitleLabel.setText(B.get("AdminPanel.statesPanel.lastConnectTitleLabel.text", locale));
        stateTitleLabel.setText(B.get("AdminPanel.statesPanel.stateTitleLabel1.text", locale));
        javaTitleLabel.setText(B.get("AdminPanel.statesPanel.javaTitleLabel.text", locale));
        diskSpaceTitleLabel.setText(B.get("AdminPanel.statesPanel.diskSpaceTitleLabel.text", locale));
        queueTitleLabel.setText(B.get("AdminPanel.statesPanel.queueTitleLabel.text", locale));
    }

    /**
     * Value labels are handed out so outside code can write live status text into them; this class
     * never updates them after init.
     */
    public JLabel getCashLabel() {
        return cashLabel;
    }

    public LabeledClickButton getCloseServiceMenu() {
        return closeServiceMenu;
    }

    public JLabel getDiskSpaceLabel() {
        return diskSpaceLabel;
    }

    public JLabel getJavaLabel() {
        return javaLabel;
    }

    public JLabel getLastConnectLabel() {
        return lastConnectLabel;
    }

    public JLabel getNetworkLabel() {
        return networkLabel;
    }

    public JLabel getPrinterLabel() {
        return printerLabel;
    }

    public JLabel getQueueLabel() {
        return queueLabel;
    }

    public LabeledClickButton getRefreshNetworkInfoButton() {
        return refreshNetworkInfoButton;
    }

    public JLabel getStateLabel() {
        return stateLabel;
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Title labels are right-aligned so their text ends against the 10 px gap next to its value.
     * createLabel below uses the same bold 14 pt font but keeps the default left alignment.
     */
    private JLabel createTitleLabel() {
        JLabel lab = new JLabel();
        lab.setFont(new Font("Tahoma", Font.BOLD, 14));
        lab.setHorizontalAlignment(SwingConstants.RIGHT);
        return lab;
    }

    private JLabel createLabel() {
        JLabel lab = new JLabel();
        lab.setFont(new Font("Tahoma", Font.BOLD, 14));
        return lab;
    }

    

}
