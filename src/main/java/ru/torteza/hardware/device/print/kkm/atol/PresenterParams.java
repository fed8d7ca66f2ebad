package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Битовые флаги параметров презентера.
 */
public class PresenterParams {

    private PresenterParams() {
    }

    /**
     * No flags set, which means the normal output direction.
     */
    public static final int BASE = 0;
    /**
     * флаг Режим выхода окончаниии печати: внутрь= 1/нормально=0
     */
    public static final int OUT_DIRECTION_INSIDE = 1;
}
