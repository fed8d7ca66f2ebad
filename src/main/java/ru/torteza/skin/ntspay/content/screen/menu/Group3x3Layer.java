/*
 * Shows a group menu with up to nine small service buttons in one, two or three rows of three,
 * back and home navigation, and a change-expiry ticker. The constructor builds the fixed layout, a
 * pool of 100 small buttons that share one CommonButtonListener, and a one-second Swing timer that
 * drives the shared TimeoutTickerListener. Each initLayer call applies the locale, has
 * MenuHelper.initServiceKeys mark which pooled buttons are visible, and rebuilds the service panel
 * from them. It then hands the ticker the credit label and change data and starts the timer. Back
 * and home clicks fan out to the registered listeners as onBack and onExit.
 */
package ru.torteza.skin.ntspay.content.screen.menu;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import ru.torteza.app.AppEnvironment;
import ru.torteza.cash.Sum;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.screen.menu.listeners.CommonButtonListener;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.provider.ProviderType;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.MenuInfoNaviCoffeePanel;
import ru.torteza.skin.ntspay.content.panel.add.TopPanel;
import ru.torteza.skin.ntspay.content.universal.detail.DetailRender;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;
import ru.torteza.skin.ntspay.factory.ElementFactory;
import ru.torteza.skin.ntspay.utils.TimeoutTickerListener;

public class Group3x3Layer implements MenuLayer {

	private JPanel main;
	private JPanel content;
	private JPanel servicePanel;

	private Set<MenuLayerListener> listeners;
	private LayerData data;
	private LabeledClickButton[] buttons;
	private TopPanel topPanel;
	private MenuInfoNaviCoffeePanel naviPanel;
	private JLabel invitationLabel;
	private Timer timeoutTimer;
	private TimeoutTickerListener tickerListener;

	public Group3x3Layer() {
		main = new ImagePanel(BsImageStore.getInstance().getBackGround("bg"), true);
		main.setLayout(new TableLayout(new double[] { Scaler.x(75), -1, Scaler.x(75) }, new double[] { Scaler.y(205),
				-1, Scaler.y(170) }));

		topPanel = new TopPanel();
		main.add(topPanel.getPanel(), "1,0");

		content = new ImagePanel(BsImageStore.getInstance().getImage("/elements/main_content.png"), true);
		content.setOpaque(false);
		// Row 1 holds the invitation text, and rows 2 to 6 hold the service area across every
		// column.
		content.setLayout(new TableLayout(new double[] { 0, -1, Scaler.x(125), 0, Scaler.x(370), Scaler.x(30) },
						new double[] { Scaler.y(15), Scaler.y(74), Scaler.y(36), Scaler.y(22), Scaler.y(10),
								Scaler.y(100), -1, Scaler.y(20) }));
		main.add(content, "1,1");

		invitationLabel = BsButtonFactory.createInvitationLabel();
		content.add(invitationLabel, "0,1,5,1");
		content.add(new ImagePanel(BsImageStore.getInstance().getImage("/elements/title_shadow.png"),
				true), "0,2,5,6,c,t");
		servicePanel = new JPanel();
		servicePanel.setOpaque(false);
		// The service panel fills the width and is centred vertically; its layout is rebuilt on
		// every initLayer call.
		content.add(servicePanel, "0,2,5,6,f,c");
		content.add(new ImagePanel(BsImageStore.getInstance().getImage("/elements/title_shadow.png"),
				true), "0,2,5,6,c,t");

		naviPanel = new MenuInfoNaviCoffeePanel();
		naviPanel.setDynamicNaviPanel(false);

		main.add(naviPanel.getPanel(), "1,2");
		naviPanel.getBackButton().addActionListener(new LocalBackListener());
		naviPanel.getHomeButton().addActionListener(new LocalExitListener());

		// The next button is hidden, so only back and home navigation is offered.
		naviPanel.getNextButton().setVisible(false);

		listeners = new HashSet<MenuLayerListener>();
		CommonButtonListener cbl = new CommonButtonListener(listeners);

		// The pool is created once; initLayer places at most nine of the buttons left visible.
		buttons = new LabeledClickButton[100];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = ElementFactory.createSmallButton();
			buttons[i].addActionListener(cbl);
		}

		tickerListener = TimeoutTickerListener.getInstance();
		// The timer ticks every 1000 ms into the shared ticker listener and is started only in
		// initLayer, once the ticker is configured.
		timeoutTimer = new Timer(1000, tickerListener);
	}

	@Override
	public void initLayer(LayerData data) {
		this.data = data;
		bb.setLocale(data.getLocale());

		main.setVisible(false);

		naviPanel.getBackButton().setVisible(data.isCanBack());
		DetailRender.setDealer(topPanel.getSupportLabel(), data);
		// The root is read with no null check, so the LayerData passed in must have one.
		invitationLabel.setText(data.getRoot().getInvitation());

		naviPanel.getLeftInfoLabel().setText(bb.getString("navipanel.credit"));
		// When no change amount is present, Sum(0) is shown instead.
		naviPanel.getRightInfoLabel().setText(
				data.getChange() == null ? new Sum(0).toString() : data.getChange().toString());
		// This is called after the locale switch, so the captions come from the new bundle locale.
		localize();

		// Mode 2 is passed; the placement loop below depends only on the visibility this call
		// leaves on the buttons.
		MenuHelper.initServiceKeys(buttons, 2, data);
		// All previous rows are removed and new layouts built, since the visible buttons may
		// differ from the last visit.
		servicePanel.removeAll();
		TableLayout layout = new TableLayout(new double[] { -1 }, new double[] { -1 });
		JPanel line1 = new JPanel();
		line1.setOpaque(false);
		// Each line begins with a fill column; button columns 320 units wide are appended, then a
		// closing fill column centres the buttons horizontally.
		TableLayout tl1 = new TableLayout(new double[] { -1 }, new double[] { -1 });
		line1.setLayout(tl1);
		JPanel line2 = new JPanel();
		line2.setOpaque(false);
		TableLayout tl2 = new TableLayout(new double[] { -1 }, new double[] { -1 });
		line2.setLayout(tl2);
		JPanel line3 = new JPanel();
		line3.setOpaque(false);
		TableLayout tl3 = new TableLayout(new double[] { -1 }, new double[] { -1 });
		line3.setLayout(tl3);
		servicePanel.setLayout(layout);
		// i counts the placed buttons: indices 0-2 go to line1, 3-5 to line2 and 6-8 to line3,
		// each at column i%3+1, so i=7 lands in column 2 of line3.
		int i = 0;
		for (LabeledClickButton lcb : buttons) {
			if (lcb.isVisible()) {
				if (i < 3) {
					tl1.insertColumn(tl1.getNumColumn(), Scaler.x(320));
					line1.add(lcb, i % 3 + 1 + ", 0,c,c");
				} else if (i < 6) {
					tl2.insertColumn(tl2.getNumColumn(), Scaler.x(320));
					line2.add(lcb, i % 3 + 1 + ", 0,c,c");
				} else {
					tl3.insertColumn(tl3.getNumColumn(), Scaler.x(320));
					line3.add(lcb, i % 3 + 1 + ", 0,c,c");
				}
				i++;
			}
			// Once the ninth button is placed, i drops to 8 and the loop ends; further visible
			// buttons are left out, and i stays below 9.
			if (i == 9) {
				i--;
				break;
			}
		}
		tl1.insertColumn(tl1.getNumColumn(), -1);
		tl2.insertColumn(tl2.getNumColumn(), -1);
		tl3.insertColumn(tl3.getNumColumn(), -1);

		// The row count follows i: under 3 gives one fill row, under 6 gives two rows of 220
		// units, and otherwise three rows of 160 units. With seven buttons, i=7 picks three rows
		// holding 3, 3 and 1 buttons. The leading and trailing fill rows centre the lines
		// vertically.
		if (i < 3) {
			layout.insertRow(layout.getNumRow(), -1);
			servicePanel.add(line1, "0,1,f,f");
		} else if (i < 6) {
			layout.insertRow(layout.getNumRow(), Scaler.y(220));
			layout.insertRow(layout.getNumRow(), Scaler.y(220));

			servicePanel.add(line1, "0,1,f,f");
			servicePanel.add(line2, "0,2,f,f");
		} else {
			layout.insertRow(layout.getNumRow(), Scaler.y(160));
			layout.insertRow(layout.getNumRow(), Scaler.y(160));
			layout.insertRow(layout.getNumRow(), Scaler.y(160));

			servicePanel.add(line1, "0,1,f,f");
			servicePanel.add(line2, "0,2,f,f");
			servicePanel.add(line3, "0,3,f,f");
		}
		layout.insertRow(layout.getNumRow(), -1);

		// The ticker is given the left info label, just set to the credit caption, plus the expiry
		// caption, change sum and timeout, all before the timer starts.
		tickerListener.setLbl(naviPanel.getLeftInfoLabel());
		tickerListener.setBeforeText(bb.getString("navipanel.expira.in"));
		tickerListener.setChangeSum(data.getChange());
		tickerListener.setTimeout(data.getChangeTimeout());
		timeoutTimer.start();
		naviPanel.redrawButtons();

		main.setVisible(true);
	}

	@Override
	public JPanel getPanel() {
		return main;
	}

	@Override
	public void addListener(MenuLayerListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Sets the back and home captions from the bundle in the current locale.
	 */
	private void localize() {
		naviPanel.getBackButton().getJLabel().setText(bb.getString("shell.button.main.back"));
		naviPanel.getHomeButton().getJLabel().setText(bb.getString("shell.button.main.cancel"));
	}

	/**
	 * Home button handler that calls onExit on every registered listener.
	 */
	private class LocalExitListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			for (MenuLayerListener mll : listeners) {
				mll.onExit();
			}
		}
	}

	/**
	 * Back button handler that calls onBack on every registered listener.
	 */
	private class LocalBackListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			for (MenuLayerListener mll : listeners) {
				mll.onBack();
			}
		}
	}

	private class LocalSearchListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			for (MenuLayerListener mll : listeners) {
				AppEnvironment.getInstance().open(ProviderType.SearchService);
			}
		}
	}

	@Override
	public String toString() {
		return "Group3x3Layer";
	}

}
