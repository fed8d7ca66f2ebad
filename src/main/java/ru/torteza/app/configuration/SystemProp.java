package ru.torteza.app.configuration;

/**
 * Класс для работы с параметрами программы переданными через -D
 */
public class SystemProp {

	/**
	 * Получить версию JRE
	 */
	public static final String getJavaVersion() {
		// Reads JVM system properties, usually passed as -D options. Standard ones like
		// java.version are always set, while app-specific keys return null unless supplied.
		return getProperty("java.version");
	}

	/**
	 * Получить путь к установленной программе
	 */
	public static final String getAppHome() {
		return getProperty("app.home");
	}

	/**
	 * Получить домашнюю директорию пользователя
	 */
	public static final String getUserHome() {
		return getProperty("user.home");
	}

	/**
	 * Получить рабочую директорию
	 */
	public static final String getUserDir() {
		return getProperty("user.dir");
	}

	/**
	 * Получить путь к папке терминала
	 */
	public static final String getTerminalDir() {
		return getProperty("terminal.dir");
	}

	/**
	 * Получить название ОС
	 */
	public static final String getOSName() {
		return getProperty("os.name");
	}

	/**
	 * Получить версию ОС
	 */
	public static final String getOSVersion() {
		return getProperty("os.version");
	}
	
	/**
	 * Получить архитектуру ОС
	 */
	public static final String getOSArch() {
		return getProperty("os.arch");
	}

	/**
	 * Получить версию релиза
	 */
	public static final String getUpdateVersion() {
		return getProperty("update.version");
	}
	
	/**
	 * Получить свойство загрузки jar библиотек
	 */
	public static final String getJavaClasspath() {
		return getProperty("java.class.path");
	}
	
	/**
	 * Получить расположение нативных библиотек vlc
	 */
	public static final String getVlcLibPath() {
		return getProperty("vlc-lib-path");
	}
	
	
	/**
	 * Получить ключ заглушки купюроприемника
	 */
	public static final String getCashinStubKey() {
		return getProperty("cashin-stub-key");
	}
	
	/**
	 * Получить кодировку принтера
	 */
	public static final String getPrinterEncode() {
		// This reads the -D property as one raw string. AppDefaults.getPrinterEncoding instead
		// splits the same key name from params.properties.
		return getProperty("printer.encoding");
	}
	
	/**
	 * Привязка к дисплею :0.0
	 */
	public static final boolean isBindToDisplay00() {
		// This flag and similar ones are true only for the exact word shown, ignoring case. An
		// absent or misspelled value gives false.
		return "true".equalsIgnoreCase(getProperty("bind-to-display-00"));
	}
	
	/**
	 * Переопределяет настройки окна ввода пароля в LoadKey
	 */
	public static final String getLoadKeyDialogKBType() {
		return getProperty("loadkey.password.dialog");
	}

	/**
	 * Переопределяет параметры валюты
	 */
	public static final String getCurrency() {
		return getProperty("currency");
	}

	/**
	 * Пропускает SEND пакеты
	 */
	public static final boolean isSkipSendPackets() {
		return "true".equalsIgnoreCase(getProperty("no-send"));
	}

	/**
	 * Запрещает обновления
	 */
	public static final boolean isSkipUpdate() {
		return "true".equalsIgnoreCase(getProperty("no-update"));
	}

	
	/**
	 * Разрешает управлять сетью из программы 
	 */
	public static final boolean isNetworkAddrManagerEnable() {
		return "true".equalsIgnoreCase(getProperty("nam-enable"));
	}

	/**
	 * Разрешает автоматический переход в определенный модуль при запуске программы
	 */	
	public static final String getStartModule() {
		return getProperty("start-module");
	}
	
	/**
	 * Отключает проверку на нажатие кнопок
	 */	
	public static final boolean isClickCheckerDisable() {
		return "disable".equalsIgnoreCase(getProperty("click-checker"));
	}
	
  /**
   * Разрешает повторную отдачу документов для фискальных устройств (по умолчанию включено)
   */ 
  public static final boolean isFiscalResend() {
    // This flag is inverted: it is on when the property is absent, and only "false" (any case)
    // turns it off.
    return !"false".equalsIgnoreCase(getProperty("fqueue.resend"));
  }
  
	/**
	 * Позволяет переопределять поведение по умолчанию для сообщений modal
	 */
	public static final String getServiceWarningDefaultCase() {
		// "ok" is returned when the property is not set.
		return getProperty("service.warning.default", "ok");
	}
	
	/**
	 * Позволяет использовать прокси-сервер (хост)
	 */
	public static final String getHttpProxyHost() {
		return getProperty("http.proxyHost");
	}
	
	
	/**
	 * Выбирает динамическую таблицу купюр для протокола CCNet
	 */
	public static final boolean isDynamicCcnetBilltable() {
		return "dynamic".equalsIgnoreCase(getProperty("cashin.ccnet.billtable"));
	}
	
	
	/**
	 * Включает режим split для Smart Hopper
	 */
	public static final boolean isSmartHopperSplit() {
		return "true".equalsIgnoreCase(getProperty("smart-hopper-split"));
	}
	
	
	/**
	 * Использовать/не использовать Jamm сенсор для принтера
	 */
	public static final boolean isUseJammSensor() {
		// Enabled only by "on", not by "true".
		return "on".equalsIgnoreCase(getProperty("hardware.print.custom.sensor.jamm"));
	}
	
	
	/**
	 * Отключение поддержки символов Kanji для принтера Epson
	 */
	public static final boolean isDisableKanjiSymbols() {
		return "disable".equalsIgnoreCase(getProperty("printer.epson500.kanji"));
	}
	
	
	/**
	 * Получает любой параметр из командной строки
	 */
	public static final String getValueOf(final String key) {
		return getProperty(key);
	}

	
	private static String getProperty(String key) {
		String val = System.getProperty(key);
		// Values are trimmed, so "-Dx= true " still matches "true". A null value stays null.
		return val == null ? val : val.trim();
	}

	private static String getProperty(String key, String def) {
		String val = System.getProperty(key, def);
		// The default is trimmed too. A whitespace-only property yields "", not the default.
		return val == null ? val : val.trim();
	}
}
