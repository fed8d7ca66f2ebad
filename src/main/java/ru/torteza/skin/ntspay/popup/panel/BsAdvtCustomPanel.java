package ru.torteza.skin.ntspay.popup.panel;

import info.clearthought.layout.TableLayout;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.screen.popup.dialog.AdvtDialogPanel;
import ru.torteza.gui.screen.popup.dialog.BaseAdvtCustomPanel;

/**
 * Завершение платежа с баннером ENDING ("advt"): текст, под ним баннер, ниже кнопки; касание
 * баннера закрывает окно (Cancel, см. BaseAdvtCustomPanel).
 */
public class BsAdvtCustomPanel extends BaseAdvtCustomPanel {

    public BsAdvtCustomPanel() {
        super(new BsAdvtDialogPanel());
    }

    private static class BsAdvtDialogPanel extends BsDialogPanel implements AdvtDialogPanel {
        private ImagePanel bannerPanel = new ImagePanel();

        BsAdvtDialogPanel() {
            super("/elements/popup_advt.png");
            bannerPanel.setOpaque(false);
            // баннер - между текстом и кнопками
            ((TableLayout) getPanel().getLayout()).insertRow(2, TableLayout.PREFERRED);
            getPanel().add(bannerPanel, "1,2,c,c");
        }

        public ImagePanel getBannerPanel() {
            return bannerPanel;
        }
    }
}
