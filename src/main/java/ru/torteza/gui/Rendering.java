package ru.torteza.gui;

/**
 * How images are drawn: Quality scales on every paint, Performance lets ImagePanel keep a scaled copy.
 */
public enum Rendering {
	Quality,
	Performance
}
