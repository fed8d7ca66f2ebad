/*
 * Builds the Swing service menu from an AdminPanel with main, states, fiscal, cash, coffee and
 * collection tabs. Each button's action is relayed to every registered AdminListener, and any
 * mouse press anywhere in the tree resets the user-inactivity count. All wiring is done once in
 * the constructor. Because the handlers read the shared listener list at press time, listeners
 * added later still receive presses. setMoneyCollections and setPaymentsCollection fill the lists
 * shown in the tabs, and init sets the tab texts for a locale.
 */
package ru.torteza.module.input.admin;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.module.input.admin.panels.AdminPanel;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.CollectionPanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;

/**
 * Экран сервисного меню (Swing): панель с вкладками; нажатия кнопок уходят слушателям
 * AdminListener.
 */
public class BaseAdminScreen implements ContentScreen {

    /**
     * One panel per screen, created with it and returned by getAdminPanel and getPanel.
     */
    private final AdminPanel adminPanel = new AdminPanel();
    /**
     * Copy-on-write, so a listener added while a press is being relayed does not disturb the loop;
     * that loop sees the list as it was when it started.
     */
    private final List<AdminListener> listeners = new CopyOnWriteArrayList<AdminListener>();

    public BaseAdminScreen() {
        // k and col are final because their handlers read the panel's state (dates, selection)
        // when pressed.
        MainPanel m = adminPanel.getMainPanel();
        StatesPanel s = adminPanel.getStatesPanel();
        final KkmPanel k = adminPanel.getKkmPanel();
        CashPanel c = adminPanel.getCashPanel();
        CoffeMachinePanel cf = adminPanel.getCoffeePanel();
        final CollectionPanel col = adminPanel.getCollectionPanel();
        // Every handler follows the same pattern: the press goes to each listener in the order it
        // was added, and with no listeners it does nothing.
        m.getCashMoneyCollection().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCashMoneyCollection();
                }
            }
        });
        m.getCoinMoneyCollection().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCoinMoneyCollection();
                }
            }
        });
        // The nominal coin collection has its own callback, separate from the plain coin
        // collection.
        m.getCoinMoneyCollectionNominal().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCoinMoneyCollectionNominal();
                }
            }
        });
        // The flow-down hopper button is routed to onFlowDownCoinMoneyCollection; the fill button
        // below is routed to onFillCoinHopper.
        m.getFlowDownHopperButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onFlowDownCoinMoneyCollection();
                }
            }
        });
        m.getCoinHopperButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onFillCoinHopper();
                }
            }
        });
        m.getDispenserCollectionButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onDispenserMoneyCollection();
                }
            }
        });
        m.getTestPrinter().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onTestPrinter();
                }
            }
        });
        m.getTestNetwork().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onTestNetwork();
                }
            }
        });
        m.getCheckBalance().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCheckDealerBalance();
                }
            }
        });
        // The main panel's service Z report is separate from the fiscal panel's Z reports below.
        m.getzReportService().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onReportZService();
                }
            }
        });
        m.getUnloadPaymentsButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onUnloadPayments();
                }
            }
        });
        // The network and local update buttons each have their own callback.
        m.getUpdateButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onNetworkUpdate();
                }
            }
        });
        m.getLocalUpdateButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onLocalUpdate();
                }
            }
        });
        m.getCalibrateButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCalibrate();
                }
            }
        });
        m.getControlPanelButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onOpenControlPanel();
                }
            }
        });
        m.getStartGSM().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onStartGSM();
                }
            }
        });
        m.getStartCMSetupButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onStartCMSetup();
                }
            }
        });
        m.getStartConfig().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onStartConfig();
                }
            }
        });
        // Software and terminal controls (minimize, restart, close, reboot, power off) go straight
        // to the listeners; nothing here asks for confirmation.
        m.getMinimizeSoftware().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onMinimizeSoftware();
                }
            }
        });
        m.getRestartSoftware().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onRestartSoftware();
                }
            }
        });
        m.getCloseSoftware().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCloseSoftware();
                }
            }
        });
        m.getRebootTerminal().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onRebootTerminal();
                }
            }
        });
        m.getPoweroffTerminal().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onPowerOffTerminal();
                }
            }
        });
        // The main and states panels each have a close button, and both call onExitConfigurator.
        m.getCloseServiceMenu().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onExitConfigurator();
                }
            }
        });
        // The states panel's refresh button only asks listeners to refresh the network
        // information.
        s.getRefreshNetworkInfoButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onRefreshNetworkInfo();
                }
            }
        });
        s.getCloseServiceMenu().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onExitConfigurator();
                }
            }
        });
        k.getxReport().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onReportX();
                }
            }
        });
        k.getzReport().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onReportZ();
                }
            }
        });
        k.getzReportMem().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onReportZMem();
                }
            }
        });
        k.getTestFiscalServer().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onTestFiscalClient();
                }
            }
        });
        // Dates and the detail flag are read from k when the button is pressed, so the range
        // entered last is the one sent.
        k.getReportByRangeButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onReportByRange(k.getStartDate(), k.getEndDate(), k.isDetailed());
                }
            }
        });
        // The cash panel repeats the main panel's cash and coin collection buttons, and both
        // routes call the same listener methods.
        c.getCashMoneyCollection().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCashMoneyCollection();
                }
            }
        });
        c.getCoinMoneyCollection().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCoinMoneyCollection();
                }
            }
        });
        // Enable and disable share onCashManagerControl, with true for enable and false for
        // disable.
        c.getEnableCashButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCashManagerControl(true);
                }
            }
        });
        c.getDisableCashButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onCashManagerControl(false);
                }
            }
        });
        // The coffee panel has three actions: print fullness, update fullness and make a drink.
        cf.getPrintFullness().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onPrintCoffeeFullness();
                }
            }
        });
        cf.getUpdateFullness().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onUpdateCoffeeFullness();
                }
            }
        });
        cf.getMakeDrink().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onMakeCoffeeDrink();
                }
            }
        });
        // Listeners get no data here; the collection panel's list changes only through
        // setMoneyCollections.
        col.getRequestButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (AdminListener l : listeners) {
                    l.onRequestMoneyCollections();
                }
            }
        });
        col.getPrintButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With nothing selected the press is ignored; otherwise the selected collection
                // goes to each listener.
                MoneyCollection mc = col.getSelected();
                if (mc != null) {
                    for (AdminListener l : listeners) {
                        l.onPrintMoneyCollections(mc);
                    }
                }
            }
        });
        // Counting is attached after all action listeners, walking the panel tree as it exists at
        // this point.
        countPresses(adminPanel.getPanel());
        // Панели вкладок попадают в меню позже (initTabs модуля), их нажатия считаются здесь же.
        for (Component tab : new Component[] {m.getPanel(), s.getPanel(), k.getPanel(), c.getPanel(), cf.getPanel(),
                col.getPanel(), adminPanel.getLogPanel(), adminPanel.getPaymentsPanel().getPanel()}) {
            countPresses(tab);
        }
    }

    /**
     * Нажатие в меню (кнопка, вкладка, список) - действие пользователя: таймаут бездействия
     * отсчитывается заново. Слушатель получают только компоненты, которые и так принимают мышь,
     * чтобы нажатие доходило туда же, куда раньше.
     */
    private static void countPresses(Component c) {
        // For example, a standard JButton carries the mouse listener its look and feel installs,
        // so it gets one more listener; a plain JPanel with none is passed over, but its children
        // are still visited.
        if (c.getMouseListeners().length > 0) {
            c.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Runs on mouse press, before the button's action, which Swing fires on
                    // release.
                    UserAction.getInstance().update();
                }
            });
        }
        // Recursing into every container reaches buttons nested in sub-panels; components added to
        // the tree after this walk are not counted.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                countPresses(child);
            }
        }
    }

    /**
     * There is no null or duplicate check: a listener added twice receives each action twice.
     */
    public void addListener(AdminListener listener) {
        listeners.add(listener);
    }

    public AdminPanel getAdminPanel() {
        return adminPanel;
    }

    /**
     * Тексты всех вкладок на языке locale.
     */
    public void init(Locale locale) {
        adminPanel.getMainPanel().init(locale);
        adminPanel.getStatesPanel().init(locale);
        adminPanel.getKkmPanel().init(locale);
        adminPanel.getCashPanel().init(locale);
        adminPanel.getCoffeePanel().init(locale);
        adminPanel.getCollectionPanel().init(locale);
        adminPanel.getPaymentsPanel().init(locale);
    }

    /**
     * Fills the list whose selection the print button reads.
     */
    public void setMoneyCollections(MoneyCollection[] collections) {
        adminPanel.getCollectionPanel().setMoneyCollections(collections);
    }

    public void setPaymentsCollection(PaymentsCollectionRecord[] records) {
        adminPanel.getPaymentsPanel().setRecords(records);
    }

    /**
     * This is the component shown as the screen's content; press counting was attached to it in
     * the constructor.
     */
    public JPanel getPanel() {
        return adminPanel.getPanel();
    }

    /**
     * The ContentScreen show and hide hooks have nothing to do for this screen.
     */
    public void afterShow() {
    }

    public void afterHide() {
    }
}
