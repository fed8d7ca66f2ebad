/*
 * Builds a bottom navigation bar with two parts: an image-backed info area holding two title
 * labels, and a group of back, home and next buttons. One property listener, shared by the three
 * buttons, reacts to "enabled" changes by scheduling redrawButtons on the Swing event thread.
 * redrawButtons reads the buttons' visibility, sets icons shaped for that combination, and re-adds
 * the visible buttons to a fresh three-column layout. The constructor turns the listener on, and
 * setDynamicNaviPanel switches it on or off.
 */
package ru.torteza.skin.ntspay.content.panel.add;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

public class MenuInfoNaviCoffeePanel {

  private JPanel panel;
  private JPanel buttonPanel;
  private JPanel creditInfoPanel;
  private JLabel leftInfoLabel;
  private JLabel rightInfoLabel;
  private LabeledClickButton backButton;
  private LabeledClickButton homeButton;
  private LabeledClickButton nextButton;

  private LocalVisibleUpdateListener visibleListener;

  public MenuInfoNaviCoffeePanel() {

    // Five columns: scaled 10 margins at both ends and a fixed scaled 140 gap in the middle. The
    // info area and button group are the two FILL columns and share the leftover width equally.
    panel = new JPanel(new TableLayout(new double[]{ Scaler.x(10), TableLayout.FILL, Scaler.x(140),TableLayout.FILL, Scaler.x(10)},
            new double[]{TableLayout.FILL}));
    panel.setOpaque(false);

    visibleListener = new LocalVisibleUpdateListener();


    creditInfoPanel = new ImagePanel(BsImageStore.getInstance().getImage("/elements/coffee_bottom_info.png"), false);
    // The left label gets a scaled 205 column, a scaled 50 column stays empty as a spacer, and the
    // right label takes the rest.
    creditInfoPanel.setLayout(new TableLayout(new double[]{Scaler.x(205), Scaler.x(50), TableLayout.FILL},
            new double[]{TableLayout.FILL}));
    creditInfoPanel.setOpaque(false);
    // "1,0,l,c" means column 1, row 0, aligned left horizontally and centred vertically.
    panel.add(creditInfoPanel, "1,0,l,c");

    leftInfoLabel = BsButtonFactory.createSupportCoffeeTitleLabel();
    creditInfoPanel.add(leftInfoLabel, "0,0,c,c");

    rightInfoLabel = BsButtonFactory.createSupportCoffeeTitleLabel();
    creditInfoPanel.add(rightInfoLabel, "2,0,c,c");

    // This first layout centres home between two FILL columns. It is replaced by redrawButtons on
    // the first redraw.
    buttonPanel = new JPanel(new TableLayout(new double[]{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},
            new double[]{TableLayout.FILL}));
    buttonPanel.setOpaque(false);
    panel.add(buttonPanel, "3,0,r,c");

    backButton = BsButtonFactory.createBackCoffeeButtonCompact();
    buttonPanel.add(backButton, "0,0,r,c");

    homeButton = BsButtonFactory.createHomeCoffeeButtonCompact();
    buttonPanel.add(homeButton, "1,0,c,c");

    nextButton = BsButtonFactory.createNextCoffeeButtonCompact();
    buttonPanel.add(nextButton, "2,0,l,c");

    // Later "enabled" changes trigger redraws. The layout built above stays until the first such
    // event.
    setDynamicNaviPanel(true);
  }

  /**
   * Rebuilds the group from current visibility for five combinations: all three, back+home,
   * home+next, home alone, and back+next. Back alone, next alone and none match no branch, so the
   * group is left empty after removeAll.
   */
  public void redrawButtons() {

    boolean bvis = backButton.isVisible();
    boolean hvis = homeButton.isVisible();
    boolean nvis = nextButton.isVisible();

    // labels of the side buttons are shown only when not all three buttons are visible
    backButton.getJLabel().setVisible( (!bvis) || (!hvis) || (!nvis) );
    nextButton.getJLabel().setVisible( (!bvis) || (!hvis) || (!nvis) );

    // Three PREFERRED columns make each column as wide as its button, and a column with no button
    // collapses to zero width.
    buttonPanel.removeAll();
    buttonPanel.setLayout(new TableLayout(new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED},
      new double[]{TableLayout.FILL}));

    if(bvis && hvis && nvis) {
      // Each combination takes icons from freshly built factory buttons: compact ones for all
      // three, left/right shapes for pairs, and the full home icon when home is alone.
      backButton.setIcon(BsButtonFactory.createBackCoffeeButtonCompact().getIcon());
      homeButton.setIcon(BsButtonFactory.createHomeCoffeeButtonCompact().getIcon());
      nextButton.setIcon(BsButtonFactory.createNextCoffeeButtonCompact().getIcon());

      // Preferred sizes are reset to the new icons so the PREFERRED columns fit them.
      refreshButtonPrefferedSizeByIcon(backButton);
      refreshButtonPrefferedSizeByIcon(homeButton);
      refreshButtonPrefferedSizeByIcon(nextButton);

      buttonPanel.add(backButton, "0,0,r,c");
      buttonPanel.add(homeButton, "1,0,c,c");
      buttonPanel.add(nextButton, "2,0,l,c");
    }
    else if (bvis && hvis && !nvis) {
      backButton.setIcon(BsButtonFactory.createBackCoffeeButtonLeft().getIcon());
      homeButton.setIcon(BsButtonFactory.createHomeCoffeeButtonRight().getIcon());

      refreshButtonPrefferedSizeByIcon(backButton);
      refreshButtonPrefferedSizeByIcon(homeButton);

      // Back and home take columns 1 and 2, so column 0 stays empty at zero width.
      buttonPanel.add(backButton, "1,0,r,c");
      buttonPanel.add(homeButton, "2,0,c,c");

    }
    else if (!bvis && hvis && nvis) {
      homeButton.setIcon(BsButtonFactory.createHomeCoffeeButtonLeft().getIcon());
      nextButton.setIcon(BsButtonFactory.createNextCoffeeButtonRight().getIcon());

      refreshButtonPrefferedSizeByIcon(homeButton);
      refreshButtonPrefferedSizeByIcon(nextButton);

      buttonPanel.add(homeButton, "1,0,c,c");
      buttonPanel.add(nextButton, "2,0,l,c");
    }
    else if (!bvis && hvis && !nvis) {
      homeButton.setIcon(BsButtonFactory.createHomeCoffeeButton().getIcon());

      refreshButtonPrefferedSizeByIcon(homeButton);

      // Home alone goes in column 2, and columns 0 and 1 stay empty.
      buttonPanel.add(homeButton, "2,0,c,c");
    }
    else if (bvis && !hvis && nvis) {
      backButton.setIcon(BsButtonFactory.createBackCoffeeButtonLeft().getIcon());
      nextButton.setIcon(BsButtonFactory.createNextCoffeeButtonRight().getIcon());

      refreshButtonPrefferedSizeByIcon(backButton);
      refreshButtonPrefferedSizeByIcon(nextButton);

      // Without home, back takes column 1 and next takes column 2.
      buttonPanel.add(backButton, "1,0,c,c");
      buttonPanel.add(nextButton, "2,0,l,c");
    }

  }

  /**
   * Sets the preferred size to the icon's width and height. It does nothing for a null button or a
   * button without an icon.
   */
  private void refreshButtonPrefferedSizeByIcon(LabeledClickButton button) {
    if(button!=null && button.getIcon()!=null)
      button.setPreferredSize(new Dimension(button.getIcon().getIconWidth(),button.getIcon().getIconHeight()) );
  }

  /**
   * Adds or removes the shared listener on all three buttons. Calling with true twice registers it
   * twice, and each event then schedules two redraws. Each false removes one registration per
   * button.
   */
  public final void setDynamicNaviPanel(boolean activate){
    if(activate) {
      backButton.addPropertyChangeListener(visibleListener);
      homeButton.addPropertyChangeListener(visibleListener);
      nextButton.addPropertyChangeListener(visibleListener);
    }
    else {
      backButton.removePropertyChangeListener(visibleListener);
      homeButton.removePropertyChangeListener(visibleListener);
      nextButton.removePropertyChangeListener(visibleListener);
    }
  }

  public LabeledClickButton getBackButton() {
    return backButton;
  }

  public LabeledClickButton getHomeButton() {
    return homeButton;
  }

  public LabeledClickButton getNextButton() {
    return nextButton;
  }

  public JPanel getPanel() {
    return panel;
  }

  public JLabel getLeftInfoLabel() {
    return leftInfoLabel;
  }

  public JLabel getRightInfoLabel() {
    return rightInfoLabel;
  }


  /**
   * Receives every property change but acts only on "enabled". The redraw is posted with
   * invokeLater, so it runs later on the event thread rather than inside the firing setter.
   */
  private class LocalVisibleUpdateListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if ("enabled".equals(evt.getPropertyName())) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            redrawButtons();
          }
        });
      }

    }
  }
}
