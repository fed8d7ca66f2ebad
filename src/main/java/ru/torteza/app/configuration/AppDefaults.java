/*
 * Loads settings once from resources/params.properties under the application home into a
 * Properties object and serves them through getters that fall back to defaults. The constructor
 * parses some keys into fields up front: device type allow and deny lists, tab names, balance
 * prefixes, log locale and printer encodings. The other getters read the Properties on each call.
 * If the file is missing or unreadable the Properties stay empty, so every getter returns its
 * default or null. As a DeviceTypeFilter it checks a type against the deny list first, then the
 * allow list.
 */
package ru.torteza.app.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.DeviceTypeFilter;
import ru.torteza.system.util.PathUtils;

/**
 * Класс для работы с конфигурационным файлом
 */
public class AppDefaults implements DeviceTypeFilter {

	/**
	 * Created eagerly when the class loads; the constructor is public, so any further instance
	 * reads the file again.
	 */
	private static final AppDefaults instance = new AppDefaults();

	private final List<DeviceType> allowed;
	private final List<DeviceType> notAllowed;
	
	private List<String> tabs;

	private Properties defaults;

	private String[] minusPrefixes;
	
	private Locale logLocale = Locale.getDefault();

	private String[] printerEncoding;

	public AppDefaults() {
		defaults = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(PathUtils.getAppHome() + File.separator
					+ "resources" + File.separator + "params.properties");
			// The UTF-8 reader lets values hold non-ASCII text directly, instead of the ISO-8859-1
			// reading of the InputStream overload.
			defaults.load(new InputStreamReader(fis, "utf-8"));
		} catch (IOException e) {
			//ok, parameters aren't defined
		} finally {
			IOUtils.closeQuietly(fis);
		}
		// Parsing runs after the finally block, so a failed load still reaches here and leaves
		// these fields null.
		allowed = getTypeList("hardware.allowed");
		notAllowed = getTypeList("hardware.notallowed");
		if (defaults.getProperty("tabs")!=null) {
			// Splits on commas only, so "a, b" stores " b", which isActiveTab will not match
			// against "b".
			String[] t = defaults.getProperty("tabs").split(",");
			tabs = Arrays.asList(t);
		}
		if (defaults.getProperty("balance.minus") != null) {
			minusPrefixes = defaults.getProperty("balance.minus").split(",");
		}
		// Accepts only "ru" or "ru_RU" shapes: "ru" becomes Locale("ru", ""), and any other value
		// keeps the JVM default.
		if (defaults.getProperty("log.locale") != null && 
				defaults.getProperty("log.locale").matches("^[a-z]{2}(_[A-Z]{2})?$")) {
			String[] tmp = defaults.getProperty("log.locale").split("_");
			logLocale = new Locale(tmp[0], (tmp.length == 2) ? tmp[1] : "");
		}
		if (defaults.getProperty("printer.encoding") != null) {
			printerEncoding = defaults.getProperty("printer.encoding").split(",");
		}
	}

	// Singleton
	public static AppDefaults getInstance() {
		return instance;
	}

	/**
	 * Returns null when the key is absent or empty. Otherwise it splits on a comma, semicolon or
	 * single space and keeps the tokens that name a DeviceType constant. Unknown names, and the
	 * empty token "A, B" produces, make valueOf throw and are skipped, so the list can end up
	 * empty.
	 */
	private List<DeviceType> getTypeList(String key) {
		List<DeviceType> result = null;
		String prop = defaults.getProperty(key);
		if (prop!=null && !prop.isEmpty()) {
			result = new LinkedList<DeviceType>();
			for (String dts : prop.split(",|;| ") ) {
				try {
					result.add(DeviceType.valueOf(dts));
				} catch (Exception e) {
					//ok, use other item from list
				}
			}
		}
		return result;
	}
	
	
	@Override
	public boolean isDeviceAllowed(DeviceType dt) {
		if (dt==null) {
			return false;
		}
		// The deny list wins: a type on both lists is rejected.
		if (notAllowed!=null && notAllowed.contains(dt)) {
			return false;
		}
		// A null or empty allow list permits every type not denied. With one type listed under
		// hardware.allowed, only that type passes.
		if (allowed!=null && allowed.size()>0) {
			if (allowed.contains(dt)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	public Integer getIntegerValue(String key, int defaultValue) {
		Integer result = getIntegerValue(key);
		if (result!=null) {
			return result;
		} else {
			return defaultValue;
		}
	}
	
	public Integer getIntegerValue(String key) {
		String p = defaults.getProperty(key);
		// Only plain digit strings parse, so "-5" or " 7" give null and the caller's default. A
		// digit string beyond int range makes parseInt throw NumberFormatException.
		if (p!= null && p.matches("\\d+")) {
			return Integer.parseInt(p);
		}
		return null;
	}

	public String getStringValue(String key, String defaultValue) {
		String result = defaults.getProperty(key);
		if (result!=null) {
			return result;
		} else {
			return defaultValue;
		}
	}

	public String getStringValue(String key) {
		return defaults.getProperty(key);
	}
	
	/**
	 * Определяет отступ от левого края ленты
	 * @return default 0
	 */
	public int getPosPrinterLeftMargin(){
		return getIntegerValue("posprinter.left-margin", 0);
	}

	/**
	 * Определяет сколько строк прокрутить после печати
	 * @return default 4
	 */
	public int getPosPrinterScroll() {
		return getIntegerValue("posprinter.scroll", 4);
	}

	/**
	 * Определяет ширину печати
	 * @return default 57
	 */
	public int getPosPrinterPrintWidth() {
		return getIntegerValue("posprinter.width", 57);
	}

	/**
	 * Определяет расстояние между строками
	 * @return default 0
	 */
	public int getPosPrinterSpan() {
		return getIntegerValue("posprinter.span", 0);
	}

	/**
	 * Определяет размер шрифта
	 * 
	 * @return default 0
	 */
	public int getPosPrinterFontSize() {
		return getIntegerValue("posprinter.font-size", 0);
	}
	
	public boolean isSuppressImplictConfirm() {
		return getBooleanProperty("suppress_implict_confirm", false);
	}

	/**
	 * Returns the internal array itself, or null when balance.minus is absent.
	 */
	public String[] getMinusPrefixes() {
		return minusPrefixes;
	}
	
	/**
	 * Получить значение параметра из файла params.properties
	 * 
	 * @param key параметр
	 * @param defaultValue значение по умолчанию
	 */
	public String getProperty(String key, String defaultValue) {
		return defaults.getProperty(key, defaultValue);
	}

	/**
	 * Получить значение параметра из файла params.properties
	 * 
	 * @param key параметр
	 */
	public String getProperty(String key) {
		return defaults.getProperty(key);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = defaults.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		// Any value other than a case-insensitive "true" yields false, so "yes" gives false, not
		// the default.
		return Boolean.parseBoolean(value);
	}

	public Locale getLogLocale() {
		return logLocale;
	}

	public String[] getPrinterEncoding() {
		return printerEncoding;
	}

	/**
	 * With no tabs key every tab counts as active.
	 */
	public boolean isActiveTab(String name) {
		if(tabs==null || tabs.isEmpty()) {
			return true;
		}
		return tabs.contains(name);
	}
	
	/**
	 * Unlike isActiveTab, this returns false when no tabs are configured, so it is true only for
	 * tabs listed explicitly.
	 */
	public boolean isActiveTabDefined(String name) {
		if(tabs==null || tabs.isEmpty()) {
			return false;
		}
		return tabs.contains(name);
	}
}
