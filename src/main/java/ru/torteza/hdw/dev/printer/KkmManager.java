package ru.torteza.hdw.dev.printer;

/**
 * Параметры конфигурации кассового принтера.
 */
public interface KkmManager
{
	boolean isUseDeps();

	boolean isNoFiscal();
}
