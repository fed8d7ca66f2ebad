package ru.torteza.module.entry;

import ru.torteza.module.Module;
import ru.torteza.module.Restorable;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * входной модуль для терминала (меню и выбор оплаты)
 *
 */
public interface EntryModule extends Restorable, Module {

	/**
	 * Возврат в меню терминала
	 */
	public void start(ServiceType st, MenuItem mi);
	
}
