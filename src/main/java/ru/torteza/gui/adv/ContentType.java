package ru.torteza.gui.adv;

/**
 * Kind of banner content, told by the file extension.
 */
public enum ContentType {
	Image,
	Flash,
	Video
}
