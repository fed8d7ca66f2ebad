/*
 * Creates print spooler drivers for three printer classes (ipp, pos, kkm) and reads POS printer
 * descriptors from classpath properties. creatDriver picks a branch from the configuration's class
 * string. POS creation branches again on port type. POS and KKM drivers are loaded by reflection
 * from class names built from the lowercased type, and are wrapped in a DefaultPrintSpoolerDriver
 * with a DeviceId. Loading and construction failures inside the reflective methods are rethrown as
 * CreatingException.
 */
package ru.torteza.hdw.dev.printer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.ipp.IppPrintSpoolerDriver;
import ru.torteza.hdw.dev.printer.ipp.IppPrtConfiguration;
import ru.torteza.hdw.dev.printer.ipp.IppPrtOptions;
import ru.torteza.hdw.dev.printer.kkm.KkmPrinter;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrinter;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.fonts.FontDescriptor;
import ru.torteza.hdw.dev.printer.spooler.DefaultPrintSpoolerDriver;
import ru.torteza.hdw.dev.printer.spooler.PrintSpoolerDriver;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class PrinterFactory
{
	/**
	 * These are compared with equals against PrtConfiguration.getPrtClass(), so the match is
	 * case-sensitive and "POS" would not select the POS branch.
	 */
	public static final String PRINTER_TYPE_IPP = "ipp";
	public static final String PRINTER_TYPE_POS = "pos";
	public static final String PRINTER_TYPE_KKM = "kkm";

	private PrinterFactory()
	{
	}

	public static PrintSpoolerDriver creatDriver(PrtConfiguration conf, Logger log) throws CreatingException
	{
		PrintSpoolerDriver psd = null;
		// A null class string matches no branch and ends in CreatingException with the message
		// "Unknown printer type: null".
		String prtClass = conf.getPrtClass();
		if (PRINTER_TYPE_IPP.equals(prtClass))
		{
			IppPrtConfiguration ic = conf.getIppPrtConfiguration();
			// Only the configuration section that matches prtClass is read; the other sections are
			// not touched.
			psd = createIppDriver(ic.getName(), ic.getOptions(), log);
		}
		else if (PRINTER_TYPE_POS.equals(prtClass))
		{
			PosPrtConfiguration pc = conf.getPosPrtConfiguration();
			psd = createPosDriver(pc.getType(), pc.getPort(), pc.getOptions(), log);
		}
		else if (PRINTER_TYPE_KKM.equals(prtClass))
		{
			KkmPrtConfiguration pc = conf.getKkmPrtConfiguration();
			psd = createKkmDriver(pc.getType(), pc.getPort(), pc.getOptions(), log);
		}
		else
			throw new CreatingException("Unknown printer type: " + conf.getPrtClass());
		return psd;
	}

	public static PrintSpoolerDriver createPosDriver(String type, Port port, PosPrtOptions opt, Logger log)
			throws CreatingException
	{
		// Port must be non-null. Serial and USB ports get their own methods, and every other port
		// type goes to the parallel-port path.
		if (port.getType() == PortType.SerialPort)
			return createSerialPosDriver(type, (SerialPort)port, opt, log);
		else if (port.getType() == PortType.UsbPort)
			return createUsbPosDriver(type, (UsbPort)port, opt, log);
		else
			return createLptPosDriver(type, (ParallelPort)port, opt, log);
	}

	/** Драйвер-заглушка pos-принтера, имитирующий сбой */
	public static PrintSpoolerDriver createFailureDriver(Logger log) throws CreatingException
	{
		// The class name is fixed here, unlike the type-derived names below, and it is built with
		// its no-argument constructor.
		String pkg = "ru.torteza.hardware.pos.stub.failure.Api";
		try
		{
			Class<?> cl = Class.forName(pkg);
			PosPrinterApi cr = (PosPrinterApi) cl.getConstructor().newInstance();
			// The options are fixed in code for the stub rather than read from configuration.
			PosPrtOptions opt = new PosPrtOptions(1, 80, 0, 0, 0, 0, false, "866", false);
			PosPrinter pp = new PosPrinter("failure-stub", cr, opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0,
					"failure-stub", (short) 0), log);
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Throwable ex)
		{
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createKkmDriver(String type, SerialPort port, KkmPrtOptions opt,
			Logger log) throws CreatingException
	{
		// These checks sit outside the try, so null arguments surface as NullPointerException
		// rather than CreatingException.
		if (type == null)
			throw new NullPointerException("Type is null");
		if (port == null)
			throw new NullPointerException("SerialPort is null");
		if (opt == null)
			throw new NullPointerException("KkmPrtOptions is null");
		if (log == null)
			throw new NullPointerException("Logger is null");
		// Type "Abc" loads ru.torteza.hardware.kkm.abc.driver.Api, whose (SerialPort,
		// KkmPrtOptions, DeviceId, Logger) constructor must produce a KkmPrinter.
		String pkg = "ru.torteza.hardware.kkm." + type.toLowerCase() + ".driver.Api";
		try
		{
			Class<?> cl = Class.forName(pkg);
			// Device code is 0 in printer mode and 2 otherwise. For example, isPrinterMode() false
			// with type "Abc" gives DeviceId(2, "Abc", 0). The same DeviceId instance goes to both
			// the KKM driver and its spooler wrapper.
			short dc = (opt.isPrinterMode() ? (short) 0 : (short) 2);
			DeviceId deviceId = new DeviceId(dc, type, (short) 0);
			// If the loaded class is not a KkmPrinter, the cast fails, and the Throwable catch
			// turns that into CreatingException.
			KkmPrinter kp = (KkmPrinter) cl.getConstructor(SerialPort.class, KkmPrtOptions.class,
					DeviceId.class, Logger.class).newInstance(port, opt, deviceId, log);
			return new DefaultPrintSpoolerDriver(kp, deviceId, log);
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Throwable ex)
		{
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createSerialPosDriver(String type, SerialPort port, PosPrtOptions opt,
			Logger log) throws CreatingException
	{
		// Type "Abc" loads ru.torteza.hardware.pos.abc.Api, which needs a public (SerialPort,
		// PosPrtOptions, Logger) constructor. A null type throws NullPointerException here, before
		// the try.
		String pkg = "ru.torteza.hardware.pos." + type.toLowerCase() + ".Api";
		try
		{
			Class<?> cl = Class.forName(pkg);
			PosPrinterApi cr = (PosPrinterApi) cl.getConstructor(SerialPort.class, PosPrtOptions.class,
					Logger.class).newInstance(port, opt, log);
			// PosPrinter and DeviceId get the type as given, while only the class name uses the
			// lowercased form.
			PosPrinter pp = new PosPrinter(type, cr, opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, type,
					(short) 0), log);
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Throwable ex)
		{
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createUsbPosDriver(String type, UsbPort port, PosPrtOptions opt,
			Logger log) throws CreatingException
	{
		String pkg = "ru.torteza.hardware.pos." + type.toLowerCase() + ".Api";
		try
		{
			Class<?> cl = Class.forName(pkg);
			// getConstructor matches exact parameter types. An Api that declares only a SerialPort
			// constructor fails here with NoSuchMethodException, which becomes CreatingException.
			PosPrinterApi cr = (PosPrinterApi) cl.getConstructor(UsbPort.class, PosPrtOptions.class,
					Logger.class).newInstance(port, opt, log);
			PosPrinter pp = new PosPrinter(type, cr, opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, type,
					(short) 0), log);
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Throwable ex)
		{
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createLptPosDriver(String type, ParallelPort port, PosPrtOptions opt,
			Logger log) throws CreatingException
	{
		String pkg = "ru.torteza.hardware.pos." + type.toLowerCase() + ".Api";
		try
		{
			Class<?> cl = Class.forName(pkg);
			// This is the same lookup as the serial and USB variants, but the constructor's first
			// parameter must be ParallelPort.
			PosPrinterApi cr = (PosPrinterApi) cl.getConstructor(ParallelPort.class, PosPrtOptions.class,
					Logger.class).newInstance(port, opt, log);
			PosPrinter pp = new PosPrinter(type, cr, opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, type,
					(short) 0), log);
		}
		catch (ClassNotFoundException ex)
		{
			throw new CreatingException(ex);
		}
		catch (Throwable ex)
		{
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createIppDriver(String name, IppPrtOptions opt, Logger log)
			throws CreatingException
	{
		// There is no reflection or extra wrapping here: name and options are passed straight to
		// the IPP driver.
		return new IppPrintSpoolerDriver(name, opt, log);
	}

	/**
	 * Reads /ru/torteza/hardware/pos/<type>/params.properties from the classpath. features,
	 * defwidth, minwidth, defleftmargin and defscroll are required digit strings; maxwidth is
	 * optional.
	 */
	public static PosPrinterDescriptor createPosDescriptor(String type) throws CreatingException
	{
		if (type == null)
			throw new NullPointerException("Type is not set");
		// Declared outside the try so that the finally block can close it.
		InputStream is = null;
		try
		{
			is = PrinterFactory.class.getResourceAsStream("/ru/torteza/hardware/pos/"
					+ type.toLowerCase() + "/params.properties");
			// getResourceAsStream returns null for a missing resource. Turning that into
			// IOException lets the catch below report it as CreatingException.
			if (is == null)
				throw new IOException("File /ru/torteza/hardware/pos/" + type.toLowerCase()
						+ "/params.properties is not found");
			Properties prop = new Properties();
			prop.load(is);

			String features = prop.getProperty("features");
			if (features == null)
				throw new CreatingException("Param 'features' is not found");
			// matches needs the whole value to be digits, so an empty value or "-1" is rejected.
			if (!features.matches("\\d+"))
				throw new CreatingException("Param 'features' must be number");

			String defwidth = prop.getProperty("defwidth");
			if (defwidth == null || !defwidth.matches("\\d+"))
				throw new CreatingException("Param 'defwidth' is not exist or wrong type");

			String minwidth = prop.getProperty("minwidth");
			if (minwidth == null || !minwidth.matches("\\d+"))
				throw new CreatingException("Param 'minwidth' is not exist or wrong type");
			// при отсутствии maxwidth используется minwidth
			String maxwidth = prop.getProperty("maxwidth", minwidth);
			if (maxwidth == null || !maxwidth.matches("\\d+"))
				throw new CreatingException("Param 'maxwidth' is not exist or wrong type");

			String defleftmargin = prop.getProperty("defleftmargin");
			if (defleftmargin == null || !defleftmargin.matches("\\d+"))
				throw new CreatingException("Param 'defleftmargin' is not exist or wrong type");

			String defscroll = prop.getProperty("defscroll");
			if (defscroll == null || !defscroll.matches("\\d+"))
				throw new CreatingException("Param 'defscroll' is not exist or wrong type");

			// Font properties are not checked here and are passed to FontDescriptor.parse as read,
			// which may be null.
			String propertyFontA = prop.getProperty("font.size.a");
			FontDescriptor fontA = FontDescriptor.parse(propertyFontA);
			String propertyFontB = prop.getProperty("font.size.b");
			FontDescriptor fontB = FontDescriptor.parse(propertyFontB);
			// The constructor order is features, minwidth, maxwidth, defwidth, defleftmargin,
			// defscroll, which differs from the reading order above. A digit string beyond int
			// range, such as "3000000000", makes parseInt throw NumberFormatException, and that
			// escapes as is.
			return new PosPrinterDescriptor(Integer.parseInt(features), Integer.parseInt(minwidth),
					Integer.parseInt(maxwidth), Integer.parseInt(defwidth),
					Integer.parseInt(defleftmargin), Integer.parseInt(defscroll), fontA, fontB);
		}
		catch (IOException ex)
		{
			// Only IOException is wrapped here. CreatingException thrown inside the try passes
			// through unchanged.
			throw new CreatingException(ex);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					// A failure on close is ignored so that it cannot replace the descriptor or
					// the exception already on its way out.
					is.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
}
