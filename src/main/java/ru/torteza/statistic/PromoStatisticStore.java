/*
 * Keeps one process-wide PromoStatistic in memory and persists it to a file with Java
 * serialization. The first getInstance call fixes the file path, and the constructor loads any
 * saved object. setPromoStatistic replaces the object and rewrites the whole file. Instance
 * methods synchronize on the store.
 */
package ru.torteza.statistic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public class PromoStatisticStore {

	private File file;
	private PromoStatistic promoStatistic;

	private Logger log;

	private static PromoStatisticStore store;

	private PromoStatisticStore(String fileName)
	{
		// readData runs before log is assigned, so it must not log.
		readData(fileName);
		log = Logger.getLogger("app");
		log.setAdditivity(false);
	}

	/**
	 * Later path arguments are ignored once the instance exists.
	 */
	public static synchronized PromoStatisticStore getInstance(String path) {
		if (store == null)
			store = new PromoStatisticStore(path);
		return store;
	}

	/**
	 * Null when nothing was loaded. Changes to the returned object reach disk only through
	 * setPromoStatistic.
	 */
	public synchronized PromoStatistic getPromoStatistic() {
		return promoStatistic;
	}

	public synchronized void setPromoStatistic(PromoStatistic statistic) {
		log.info("Сохраняю промо-статистику: " + statistic);
		promoStatistic = statistic;
		saveData();
	}

	/**
	 * Читает сохранённую статистику из файла (если она есть)
	 * @param fileName путь к файлу статистики
	 */
	private void readData(String fileName)
	{
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			file = FileUtil.checkFile(fileName);

		} catch (FileUtilException ex) {
			// getInstance then throws and store stays null, so the next call retries.
			throw new IllegalArgumentException("Ошибка при создании StatisticStore", ex);
		}

		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			// A missing or empty file, or an object of another class, leaves promoStatistic null.
			Object obj = ois.readObject();
			if (obj instanceof PromoStatistic) {
				promoStatistic = (PromoStatistic) obj;
			}
		} catch (Exception e) {
			//Нет сохранённых данных - статистика остаётся пустой
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			} else {
				// Closing ois already closes fis, so fis is closed directly only when the
				// ObjectInputStream could not be built.
				FileUtil.close(fis);
			}
		}
	}


	private void saveData() {
		ObjectOutputStream oos = null;
		try {
			// Write errors are only logged; the in-memory value is kept.
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(promoStatistic);
		} catch (Exception ex) {
			log.error("Ошибка при записи промостатистики на диск", ex);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}
		}
	}


}
