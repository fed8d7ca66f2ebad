/*
 * Common base for processing modules: process logs a localized start message to the pay logger,
 * registers the module as the context's current one and then calls the subclass's _process.
 * Cancelling releases devices, and type and inactivity timeout are fixed values.
 */
package ru.torteza.module.processing;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;

/**
 * Расширяющий базовый класс
 */
public abstract class BaseProcessingModule implements ProcessingModule
{

	protected ApplicationContext context;

	public BaseProcessingModule(ApplicationContext context)
	{
		this.context = context;
	}

	/**
	 * Final, so every subclass gets the same logging and registration before its _process runs.
	 */
	public final void process(Environment environment)
	{
		Logger.getLogger("pay").info(B.get("Module.processing", environment.getLocale()));
		context.setModule(this);
		_process(environment);
	}

	/**
	 * Начало обработки платежа
	 * @param environment
	 */
	protected abstract void _process(Environment environment);

	public int getType()
	{
		return 5;
	}

	public int getInactivityTimeout()
	{
		return -1;
	}

	public void cancel(Intent intent)
	{
		ModuleHelper.releaseDevices();
	}
}
