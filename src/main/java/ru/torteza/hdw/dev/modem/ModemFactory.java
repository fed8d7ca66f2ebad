/*
 * Builds a Modem driver by reflection for a given type. Null type, port, options or logger are
 * rejected with CreatingException before any class is loaded. The driver class name comes from the
 * lowercased type, and the class must offer a public (String, SerialPort, ModOptions, Logger)
 * constructor.
 */
package ru.torteza.hdw.dev.modem;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public class ModemFactory
{
	public static Modem createModem(String type, SerialPort port,ModOptions options, Logger log) throws CreatingException
	{
		if (type == null)
			throw new CreatingException("Type is not set");
		if (port == null)
			throw new CreatingException("SerialPort is not set");
		if (options == null)
			throw new CreatingException("ModOptions is not set");
		if (log == null)
			throw new CreatingException("Logger is not set");
		// Type "Xyz" loads ru.torteza.hardware.mod.xyz.driver.Driver; its constructor receives
		// the type as given, not lowercased.
		String pkg = "ru.torteza.hardware.mod." + type.toLowerCase()
				+ ".driver.Driver";
		try
		{
			Class<?> cl = Class.forName(pkg);
			Modem cr = (Modem) cl.getConstructor(String.class, SerialPort.class, ModOptions.class, 
				Logger.class).newInstance(type, port, options, log);
			return cr;
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Throwable ex)
		{
			// Catching Throwable also wraps Errors, such as a failing static initializer in the
			// driver class. An exception thrown by the driver constructor arrives wrapped in
			// InvocationTargetException.
			throw new CreatingException(ex);
		}
	}
}
