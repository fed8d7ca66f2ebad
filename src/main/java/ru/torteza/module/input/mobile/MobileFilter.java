package ru.torteza.module.input.mobile;

import java.io.Serializable;

import ru.torteza.input.model.field.text.Filter;

/**
 * Ввод российского номера: только цифры, без ведущей "8" (она уже стоит в маске).
 */
public class MobileFilter implements Filter, Serializable {

    public static final long serialVersionUID = 0L;

    @Override
    public boolean isAllowed(char ch, int position) {
        if (ch < '0' || ch > '9') {
            return false;
        }
        return !(position == 0 && ch == '8');
    }
}
