package ru.torteza.hdw.dev.ioc;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public class IOControllerFactory
{
	private IOControllerFactory()
	{
	}

	public static IOControllerDriver createDriver(String type, SerialPort port, Logger log) throws CreatingException
	{
		if (type == null)
			throw new CreatingException("Type is not set");
		if (log == null)
			throw new CreatingException("Logger is not set");
		// Type "Abc" loads ru.torteza.hardware.ioc.abc.driver.Driver, which needs a public
		// (SerialPort, Logger) constructor. Port is not checked and may be passed on as null.
		String pkg = "ru.torteza.hardware.ioc." + type.toLowerCase()
				+ ".driver.Driver";
		try
		{
			Class<?> cl = Class.forName(pkg);
			IOControllerDriver cr = (IOControllerDriver) cl.getConstructor(
					SerialPort.class, Logger.class).newInstance(port,
							log);
			return cr;
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Exception ex)
		{
			throw new CreatingException(ex);
		}
	}
}
