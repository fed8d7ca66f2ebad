package ru.torteza.skin.ntspay.popup.panel;

import java.util.Collection;

import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.bundle.RefsHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Связанные услуги после платежа ("popular-services", на месте экрана): кнопка на каждую услугу
 * из "services" отвечает её пунктом меню, "В меню" - null.
 */
public class BsPopularServicesPanel extends BsCompletePanel {

    @Override
    public void init(CompleteInit init) {
        bb.setLocale(init.getLocale());
        show(bb.getString("popular.text"));
        Object services = init.getData() == null ? null : init.getData().get("services");
        if (services instanceof Collection) {
            for (Object o : (Collection<?>) services) {
                MenuItem mi = (MenuItem) o;
                addButton(RefsHelper.get(mi.getService(), init.getLocale()).getName(), mi);
            }
        }
        addButton(bb.getString("popular.button.menu"), null);
    }
}
