/*
 * Builds the main menu screen once and refreshes it on every visit. The constructor lays out a
 * scaled three-by-three grid on a background image. The grid holds a top info panel, a content
 * image with three service buttons and a panel for small special-service buttons, and a bottom
 * strip of four group buttons around an info button. All menu buttons share one
 * CommonButtonListener built over the listeners set, while the info button redirects listeners to
 * a fixed service id. initLayer hides the panel, applies locale and dealer info, lets MenuHelper
 * fill the keys, then shows the panel again.
 */
package ru.torteza.skin.ntspay.content.screen.menu;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.screen.menu.listeners.CommonButtonListener;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.skin.ntspay.BsConstants;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.content.panel.add.TopPanel;
import ru.torteza.skin.ntspay.content.universal.detail.DetailRender;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;
import ru.torteza.skin.ntspay.factory.ElementFactory;

public class FaceLayer implements MenuLayer {

	private JPanel main;
	private JPanel groupKeysPanel;
	private JPanel specialServiceButtonsPanel;
	private Set<MenuLayerListener> listeners;
	private ClickButton[] serviceButtons;
	private ClickButton[] groupButtons;
	private LabeledClickButton[] specialServiceButtons;
	private LayerData data;
	private ClickButton infoButton;
	private TopPanel top;

	public FaceLayer() {
		main = new ImagePanel(BsImageStore.getInstance().getBackGround("bg"), true);
		// Margins are 75 units on each side, with a 205-unit top row and a 170-unit bottom row,
		// all scaled; -1 is TableLayout's fill size, so the centre cell takes the rest of the
		// space.
		main.setLayout(new TableLayout(new double[] { Scaler.x(75), -1, Scaler.x(75) }, new double[] { Scaler.y(205),
				-1, Scaler.y(170) }));
		top = new TopPanel();
		main.add(top.getPanel(), "1,0");

		ImagePanel content = new ImagePanel(BsImageStore.getInstance().getImage("/elements/main_content.png"), true);
		content.setOpaque(false);
		// Two equal fill columns and rows inside a 30-unit border make a two-by-two grid: cells
		// 1,1, 2,1 and 1,2 take the service buttons, and 2,2 takes the special-service panel.
		content.setLayout(new TableLayout(new double[] { Scaler.x(30), -1, -1, Scaler.x(30) }, new double[] {
				Scaler.y(30), -1, -1, Scaler.y(30) }));
		main.add(content, "1,1");

		groupKeysPanel = new JPanel();
		groupKeysPanel.setOpaque(false);
		// Columns 0, 1, 3 and 4 share the free width equally around the fixed 120-unit column 2,
		// which holds the info button.
		groupKeysPanel.setLayout(new TableLayout(new double[] { -1, -1, Scaler.x(120), -1, -1 }, new double[] { -1 }));
		groupKeysPanel.setOpaque(false);
		main.add(groupKeysPanel, "1,2");

		infoButton = BsButtonFactory.createInfoButton();
		infoButton.addActionListener(new LocalOfferListener());
		groupKeysPanel.add(infoButton, "2,0,c,c");

		listeners = new HashSet<MenuLayerListener>();
		// The set is created first, so the shared button listener is handed the same set object
		// that addListener fills later.
		CommonButtonListener cbl = new CommonButtonListener(listeners);

		serviceButtons = new ClickButton[3];
		for (int i = 0; i < serviceButtons.length; i++) {
			serviceButtons[i] = ElementFactory.createServiceButton();
			serviceButtons[i].addActionListener(cbl);
			// Index to cell: i=0 gives 1,1, i=1 gives 2,1 and i=2 gives 1,2, each centred in its
			// cell.
			content.add(serviceButtons[i], (i % 2 + 1) + "," + (i / 2 + 1) + ",c,c");
		}

		specialServiceButtons = new LabeledClickButton[4];
		// These buttons are only created and wired here; initLayer passes them, with their panel,
		// to MenuHelper.initMainKeys.
		for (int i = 0; i < specialServiceButtons.length; i++) {
			specialServiceButtons[i] = ElementFactory.createMainSmallButton();
			specialServiceButtons[i].addActionListener(cbl);
		}
		specialServiceButtonsPanel = new JPanel();
		specialServiceButtonsPanel.setOpaque(false);
		content.add(specialServiceButtonsPanel, "2,2,f,f");

		groupButtons = new ClickButton[4];
		for (int i = 0; i < groupButtons.length; i++) {
			groupButtons[i] = ElementFactory.createGroupMainButton(i % 2 == 0);
			groupButtons[i].addActionListener(cbl);
			// The column is i/2*3 + i%2, so i=0,1,2,3 land in columns 0,1,3,4 and skip the info
			// column; even indices align right and odd ones align left, so each pair meets at the
			// border between its two columns.
			groupKeysPanel.add(groupButtons[i], (i / 2 * 3 + i % 2) + ","
					+ "0," + ((i % 2 == 0) ? "r" : "l") + ",c");

		}

	}

	@Override
	public void initLayer(LayerData data) {
		this.data = data;

		// The panel stays hidden while it is refilled and is shown again at the end, so all
		// changes appear together.
		main.setVisible(false);
		bb.setLocale(data.getLocale());
		DetailRender.setTopInfo(top, data.getDealer(), data.getPoint());
		// The special buttons and their panel start hidden and stay hidden unless MenuHelper shows
		// them for this data.
		for (int i = 0; i < specialServiceButtons.length; i++) {
			specialServiceButtons[i].setVisible(false);
		}

		specialServiceButtonsPanel.setVisible(false);

		// Keys are filled only when the data has a root with types; otherwise the service and
		// group buttons keep the state left by the previous call.
		if (data.getRoot() != null && data.getRoot().getTypes() != null) {
			MenuHelper.initMainKeys(serviceButtons, groupButtons, specialServiceButtons, specialServiceButtonsPanel,
					data);
		}

		main.setVisible(true);
	}

	@Override
	public void addListener(MenuLayerListener listener) {
		// Null listeners are ignored, and the HashSet drops a listener that was already added.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public JPanel getPanel() {
		return main;
	}

	/**
	 * Info button handler that sends every registered listener a redirect to
	 * BsConstants.infoServiceId.
	 */
	private class LocalOfferListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			for (MenuLayerListener mll : listeners) {
				mll.onRedirect(BsConstants.infoServiceId);
			}
		}
	}

}
