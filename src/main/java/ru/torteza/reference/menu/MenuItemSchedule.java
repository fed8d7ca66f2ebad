package ru.torteza.reference.menu;

import java.io.Serializable;

/**
 * Расписание показа пункта меню.
 */
public class MenuItemSchedule implements Serializable {

    static final long serialVersionUID = 1L;
}
