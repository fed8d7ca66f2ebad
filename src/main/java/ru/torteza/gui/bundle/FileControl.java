package ru.torteza.gui.bundle;

import java.io.File;

/**
 * The GUI texts are read like the messages: UTF-8 properties files straight inside base.
 */
public class FileControl extends i18n.FileControl {

	public FileControl(File base) {
		super(base);
	}
}
