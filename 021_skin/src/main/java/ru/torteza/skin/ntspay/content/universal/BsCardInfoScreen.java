package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Подсказка шага карточной операции ("card/info"): картинка шага над текстом описания. Шаг задает
 * оформление: card/insert - вставить карту, card/pin - ввести ПИН, card/take - забрать карту,
 * card/pos - указания POS-терминала; без оформления - приложить электронную карту.
 */
public class BsCardInfoScreen extends BsInfoContextCommonScreen {

    public BsCardInfoScreen(String decor) {
        super(BsImageStore.getInstance().getBackGround("bg"));
        content.remove(infoLabel);
        content.setLayout(new TableLayout(new double[]{-1}, new double[]{-1, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, -1}));
        String name = decor == null ? "card" : decor.replace('/', '_');
        ImagePanel picture = new ImagePanel(BsImageStore.getInstance().getImage("/elements/" + name + ".png"), true);
        picture.setOpaque(false);
        content.add(picture, "0,1,c,c");
        infoLabel.setFont(titleLabel.getFont());
        content.add(infoLabel, "0,3");
    }
}
