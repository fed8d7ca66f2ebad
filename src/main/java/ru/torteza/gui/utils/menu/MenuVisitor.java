package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Обходчик меню справочника (см. MenuUtils.processMenu). Каждый метод возвращает true, когда
 * искомое найдено и обход можно прекратить.
 */
public interface MenuVisitor {

    /**
     * Группа меню; parent - группа, в которой она лежит (null для групп верхнего уровня).
     */
    public boolean visit(ServiceType type, ServiceType parent);

    /**
     * Пункт меню группы type.
     */
    public boolean visit(MenuItem item, ServiceType type);
}
