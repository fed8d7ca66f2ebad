/*
 * Builds the main service menu tab: twenty-four buttons in a three-column grid, each made by
 * ButtonFactory with one of a few shared icons, with captions loaded per locale by init. The class
 * holds no behaviour. The getters hand out each button so other code can attach the actions, and
 * the order of the buttons.add calls fixes where each button sits on screen. Adding a button takes
 * four matching edits: a field, its creation and add in the constructor, its caption key in init,
 * and a getter.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Главная вкладка сервисного меню: инкассации, тесты, обновления, выход и перезагрузка.
 */
public class MainPanel {

    private JPanel panel = new JPanel();
    /**
     * Each field is assigned once in the constructor and never replaced, so a listener attached
     * through a getter stays on the button that is shown.
     */
    private LabeledClickButton cashMoneyCollection;
    private LabeledClickButton coinMoneyCollection;
    private LabeledClickButton coinMoneyCollectionNominal;
    private LabeledClickButton flowDownHopperButton;
    private LabeledClickButton coinHopperButton;
    private LabeledClickButton dispenserCollectionButton;
    private LabeledClickButton testPrinter;
    private LabeledClickButton testNetwork;
    private LabeledClickButton checkBalance;
    private LabeledClickButton zReportService;
    private LabeledClickButton unloadPaymentsButton;
    private LabeledClickButton updateButton;
    private LabeledClickButton localUpdateButton;
    private LabeledClickButton calibrateButton;
    private LabeledClickButton controlPanelButton;
    private LabeledClickButton startGSM;
    private LabeledClickButton startCMSetupButton;
    private LabeledClickButton startConfig;
    private LabeledClickButton minimizeSoftware;
    private LabeledClickButton restartSoftware;
    private LabeledClickButton closeSoftware;
    private LabeledClickButton rebootTerminal;
    private LabeledClickButton poweroffTerminal;
    private LabeledClickButton closeServiceMenu;


    public MainPanel() {
        // Zero rows lets the grid grow as needed. Twenty-four buttons in three columns fill
        // exactly eight rows, so the last row is complete. One more button would start a ninth row
        // holding a single button.
        JPanel buttons = new JPanel(new GridLayout(0, 3, 10, 10));
        // Buttons fill the grid left to right, then top to bottom. This one lands in row 1, column
        // 1, with the two coin buttons beside it.
        cashMoneyCollection = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(cashMoneyCollection);
        coinMoneyCollection = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(coinMoneyCollection);
        coinMoneyCollectionNominal = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(coinMoneyCollectionNominal);
        flowDownHopperButton = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(flowDownHopperButton);
        coinHopperButton = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(coinHopperButton);
        dispenserCollectionButton = ButtonFactory.createStdButton("/icon/x48/cash.png");
        buttons.add(dispenserCollectionButton);
        // testPrinter is the seventh button, so it starts row 3, and testNetwork and checkBalance
        // share that row.
        testPrinter = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(testPrinter);
        testNetwork = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
        buttons.add(testNetwork);
        checkBalance = ButtonFactory.createStdButton("/icon/x48/payments.png");
        buttons.add(checkBalance);
        zReportService = ButtonFactory.createStdButton("/icon/x48/cash_register.png");
        buttons.add(zReportService);
        unloadPaymentsButton = ButtonFactory.createStdButton("/icon/x48/payments.png");
        buttons.add(unloadPaymentsButton);
        // updateButton is the twelfth button and takes the last cell of row 4. localUpdateButton
        // then opens row 5.
        updateButton = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
        buttons.add(updateButton);
        localUpdateButton = ButtonFactory.createStdButton("/icon/x48/edit-copy.png");
        buttons.add(localUpdateButton);
        calibrateButton = ButtonFactory.createStdButton("/icon/x48/hwinfo.png");
        buttons.add(calibrateButton);
        controlPanelButton = ButtonFactory.createStdButton("/icon/x48/hwinfo.png");
        buttons.add(controlPanelButton);
        startGSM = ButtonFactory.createStdButton("/icon/x48/connect_to_network.png");
        buttons.add(startGSM);
        startCMSetupButton = ButtonFactory.createStdButton("/icon/x48/coffee.png");
        buttons.add(startCMSetupButton);
        startConfig = ButtonFactory.createStdButton("/icon/x48/hwinfo.png");
        buttons.add(startConfig);
        // The six buttons with the window-close icon are numbers 19 to 24, so they fill exactly
        // rows 7 and 8.
        minimizeSoftware = ButtonFactory.createStdButton("/icon/x48/window-close.png");
        buttons.add(minimizeSoftware);
        restartSoftware = ButtonFactory.createStdButton("/icon/x48/window-close.png");
        buttons.add(restartSoftware);
        closeSoftware = ButtonFactory.createStdButton("/icon/x48/window-close.png");
        buttons.add(closeSoftware);
        rebootTerminal = ButtonFactory.createStdButton("/icon/x48/window-close.png");
        buttons.add(rebootTerminal);
        poweroffTerminal = ButtonFactory.createStdButton("/icon/x48/window-close.png");
        buttons.add(poweroffTerminal);
        closeServiceMenu = ButtonFactory.createStdButton("/icon/x48/window-close.png");
        buttons.add(closeServiceMenu);
        // The outer panel keeps its default FlowLayout, so the grid is centred at its preferred
        // size. Three 230-pixel columns with two 10-pixel gaps make 710 pixels of width. Eight
        // 54-pixel rows with seven 10-pixel gaps make 502 pixels of height.
        panel.add(buttons);
    }

    /**
     * Подписи кнопок на языке locale.
     */
    public void init(Locale locale) {
        // Each key is AdminPanel.mainPanel, then the field name, then .text, so a renamed field
        // needs its bundle key renamed to match. Captions stay empty until this runs, and calling
        // it again with another locale relabels all twenty-four buttons in place.
        cashMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.mainPanel.cashMoneyCollection.text", locale));
        coinMoneyCollection.getTitleLabel().setText(B.get("AdminPanel.mainPanel.coinMoneyCollection.text", locale));
        coinMoneyCollectionNominal.getTitleLabel().setText(B.get("AdminPanel.mainPanel.coinMoneyCollectionNominal.text", locale));
        flowDownHopperButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.flowDownHopperButton.text", locale));
        coinHopperButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.coinHopperButton.text", locale));
        dispenserCollectionButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.dispenserCollectionButton.text", locale));
        testPrinter.getTitleLabel().setText(B.get("AdminPanel.mainPanel.testPrinter.text", locale));
        testNetwork.getTitleLabel().setText(B.get("AdminPanel.mainPanel.testNetwork.text", locale));
        checkBalance.getTitleLabel().setText(B.get("AdminPanel.mainPanel.checkBalance.text", locale));
        zReportService.getTitleLabel().setText(B.get("AdminPanel.mainPanel.zReportService.text", locale));
        unloadPaymentsButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.unloadPaymentsButton.text", locale));
        updateButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.updateButton.text", locale));
        localUpdateButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.localUpdateButton.text", locale));
        calibrateButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.calibrateButton.text", locale));
        controlPanelButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.controlPanelButton.text", locale));
        startGSM.getTitleLabel().setText(B.get("AdminPanel.mainPanel.startGSM.text", locale));
        startCMSetupButton.getTitleLabel().setText(B.get("AdminPanel.mainPanel.startCMSetupButton.text", locale));
        startConfig.getTitleLabel().setText(B.get("AdminPanel.mainPanel.startConfig.text", locale));
        minimizeSoftware.getTitleLabel().setText(B.get("AdminPanel.mainPanel.minimizeSoftware.text", locale));
        restartSoftware.getTitleLabel().setText(B.get("AdminPanel.mainPanel.restartSoftware.text", locale));
        closeSoftware.getTitleLabel().setText(B.get("AdminPanel.mainPanel.closeSoftware.text", locale));
        rebootTerminal.getTitleLabel().setText(B.get("AdminPanel.mainPanel.rebootTerminal.text", locale));
        poweroffTerminal.getTitleLabel().setText(B.get("AdminPanel.mainPanel.poweroffTerminal.text", locale));
        closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.mainPanel.closeServiceMenu.text", locale));
    }

    /**
     * Returns the outer panel that wraps the grid. The grid itself is not reachable from outside.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Every getter returns the same instance on each call, the one created in the constructor.
     */
    public LabeledClickButton getCashMoneyCollection() {
        return cashMoneyCollection;
    }

    public LabeledClickButton getCoinMoneyCollection() {
        return coinMoneyCollection;
    }

    public LabeledClickButton getCoinMoneyCollectionNominal() {
        return coinMoneyCollectionNominal;
    }

    public LabeledClickButton getFlowDownHopperButton() {
        return flowDownHopperButton;
    }

    public LabeledClickButton getCoinHopperButton() {
        return coinHopperButton;
    }

    public LabeledClickButton getDispenserCollectionButton() {
        return dispenserCollectionButton;
    }

    public LabeledClickButton getTestPrinter() {
        return testPrinter;
    }

    public LabeledClickButton getTestNetwork() {
        return testNetwork;
    }

    public LabeledClickButton getCheckBalance() {
        return checkBalance;
    }

    /**
     * The lower-case z follows the field name, so callers must use this exact spelling.
     */
    public LabeledClickButton getzReportService() {
        return zReportService;
    }

    public LabeledClickButton getUnloadPaymentsButton() {
        return unloadPaymentsButton;
    }

    public LabeledClickButton getUpdateButton() {
        return updateButton;
    }

    public LabeledClickButton getLocalUpdateButton() {
        return localUpdateButton;
    }

    public LabeledClickButton getCalibrateButton() {
        return calibrateButton;
    }

    public LabeledClickButton getControlPanelButton() {
        return controlPanelButton;
    }

    public LabeledClickButton getStartGSM() {
        return startGSM;
    }

    public LabeledClickButton getStartCMSetupButton() {
        return startCMSetupButton;
    }

    public LabeledClickButton getStartConfig() {
        return startConfig;
    }

    public LabeledClickButton getMinimizeSoftware() {
        return minimizeSoftware;
    }

    public LabeledClickButton getRestartSoftware() {
        return restartSoftware;
    }

    public LabeledClickButton getCloseSoftware() {
        return closeSoftware;
    }

    public LabeledClickButton getRebootTerminal() {
        return rebootTerminal;
    }

    public LabeledClickButton getPoweroffTerminal() {
        return poweroffTerminal;
    }

    /**
     * closeServiceMenu was added last, so it sits in the bottom-right cell of the grid.
     */
    public LabeledClickButton getCloseServiceMenu() {
        return closeServiceMenu;
    }


}
