package ru.torteza.skin.ntspay.content.universal;

import ru.torteza.input.model.field.InitException;
import ru.torteza.skin.ntspay.BsImageStore;

/**
 * Экран подтверждения ("confirm*"): введённые данные для проверки и поля описания (например,
 * флажок согласия), без клавиатуры.
 */
public class BsCommonConfirmScreen extends BsUniversalCommonScreen {

    public BsCommonConfirmScreen() {
        super(BsImageStore.getInstance().getBackGround("bg"), null);
    }

    @Override
    protected void fill() throws InitException {
        super.fill();
        fillRows(extraPanel, si.getData());
    }
}
