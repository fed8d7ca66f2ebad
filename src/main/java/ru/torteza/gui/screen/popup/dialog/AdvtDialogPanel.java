package ru.torteza.gui.screen.popup.dialog;

import ru.torteza.gui.component.ImagePanel;

/**
 * A dialog panel with a place for an advertising banner.
 */
public interface AdvtDialogPanel extends DialogPanel {

    public ImagePanel getBannerPanel();
}
