/*
 * Plays mp3 files one at a time with the JLayer Player, using two daemon threads linked by two
 * queues. play() puts a name on the first queue. The manager thread takes it, stops the current
 * sound unless the previous name began with "_", and forwards the name to the second queue. The
 * player thread takes it, closes any player still present, resolves the file and plays it,
 * blocking until playback finishes or is closed. So a "_" sound is not cut off, and the next one
 * waits for it to end.
 */
package ru.torteza.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

import org.apache.log4j.Logger;

/**
 * 
 * Класс для воспроизведения *.mp3 файлов. В конструкторе запускается два потока
 * для управления воспроизведением.
 */
public class MediaPlayer {

	private static MediaPlayer instance = new MediaPlayer();
	/**
	 * Written by the player thread and closed from the manager thread, hence volatile.
	 */
	private volatile Player player;
	private Logger log = Logger.getLogger("sound");
	private BlockingQueue<String> queue;
	private BlockingQueue<String> queueList;
	private String directory;
	private Thread thread;
	private Locale locale;

	private MediaPlayer() {
		log.setAdditivity(false);
		queue = new LinkedBlockingQueue<String>();
		queueList = new LinkedBlockingQueue<String>();

		thread = new Thread(new PlayerThread(), "MediaPlayer");
		thread.setDaemon(true);
		thread.start();

		thread = new Thread(new PlayerMangerThread(), "MediaPlayerManager");
		thread.setDaemon(true);
		thread.start();
	}

	public static MediaPlayer getInstance() {
		return instance;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public synchronized void play(String soundFile) {
		queue.add(soundFile);
	}

	private class PlayerThread implements Runnable {
		@Override
		public void run() {
			log.debug("Start thread");
			while (!Thread.currentThread().isInterrupted()) {
				try {
					String file = queueList.take();
					Player lp = player;
					if (lp != null) {
						lp.close();
					}
					// The directory is joined by plain concatenation, so it needs a trailing
					// separator. With "sounds/", locale ru and file "a.mp3", the path tried first
					// is "sounds/ru/a.mp3", then "sounds/a.mp3".
					if (directory == null) {
						directory = "";
					}
					
					File soundFile = null;
					if (locale != null) {
						soundFile = new File(directory + locale.getLanguage() + File.separator + file );
					}
					
					if (soundFile != null && soundFile.exists()) {
						player = new Player(new FileInputStream(soundFile));
					} else {
						player = new Player(new FileInputStream(directory
								+ file));
					}
					// This call blocks the player thread until the sound ends or the manager
					// thread closes this player.
					player.play();
				} catch (InterruptedException ex) {
					log.debug("Завершаю поток");
					// Restoring the interrupt flag makes the loop condition end the thread.
					Thread.currentThread().interrupt();
				} catch (FileNotFoundException ex) {
					//если файл не найден, ничего не делаем
				} catch (JavaLayerException ex) {
					log.debug("Ошибка при воспроизведении файла", ex);
				} catch (Throwable ex) {
					log.debug("Неизвестная ошибка плеера", ex);
				}
			}
			log.debug("Stop thread");
		}
	}

	private class PlayerMangerThread implements Runnable {

		private String lastFile;

		@Override
		public void run() {
			log.debug("Start thread");
			while (!Thread.currentThread().isInterrupted()) {
				try {
					String file = queue.take();
					Player lp = player;
					if (lp != null
							&& (lastFile == null || !lastFile.startsWith("_"))) {
						lp.close();
					}
					queueList.add(file);
					lastFile = file;
				} catch (InterruptedException ex) {
					log.debug("Завершаю поток");
					Thread.currentThread().interrupt();
				} catch (Throwable ex) {
					log.debug("Неизвестная ошибка плеера", ex);
				}
			}
			log.debug("Stop thread");
		}
	}
}
