/*
 * STAND-IN: the Java 6/8 class com.sun.awt.AWTUtilities, which the look-and-feel library Substance
 * 7.3 calls for the rounded corners of decorated frames (isTranslucencySupported, setWindowShape).
 * Java 11 and later have no such class; the same work is done here by the Java 7 public API
 * (GraphicsDevice.isWindowTranslucencySupported, Window.setShape).
 */
package com.sun.awt;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;

public final class AWTUtilities {

    public static enum Translucency {
        PERPIXEL_TRANSPARENT, TRANSLUCENT, PERPIXEL_TRANSLUCENT
    }

    private AWTUtilities() {
    }

    public static boolean isTranslucencySupported(Translucency translucencyKind) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.valueOf(translucencyKind.name()));
    }

    public static void setWindowShape(Window window, Shape shape) {
        window.setShape(shape);
    }
}
