/*
 * Process-wide GUI settings held in public static fields that other code reads directly; for
 * example, ImagePanel checks rendering each time it paints.
 */
package ru.torteza.gui;

public class GuiOptions {

	public static Rendering rendering = Rendering.Quality;
	
	public static String skinFactory = null;
	public static String skinFactory2 = null;
	
	public static final String defaultSkinFactory = "ru.torteza.skin.bluesphere2.factory.BsComponentFactory";
	public static final String defaultSkinFactory2 = "ru.torteza.skin.bluesphere2.factory.BsComponentFactory2";
	public static int multiClickThreshhold = 1000;
}
