package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Подсказка шага карточной операции ("card/info"): картинка шага над текстом описания. Шаг задает
 * оформление: card/insert - вставить карту, card/pin - ввести ПИН, card/take - забрать карту,
 * card/pos - указания POS-терминала; без оформления - приложить электронную карту. Пустой набор
 * кнопок (запись на электронную карту) - все кнопки экрана: "Далее" - карта приложена, остальные -
 * отказ.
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

    @Override
    public void init(ScreenDescription sd, ScreenInit si) throws InitException {
        if (sd.getButtons() != null && sd.getButtons().isEmpty()) {
            sd = sd.copy();
            sd.setButtons(null);
        }
        super.init(sd, si);
    }
}
