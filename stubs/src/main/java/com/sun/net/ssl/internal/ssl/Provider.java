/*
 * STAND-IN: the Java 8 JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which Main and
 * HtmlMain register at start. Java 17 has no such class; its JSSE provider "SunJSSE" is always
 * installed. This class carries the same name, so Security.addProvider(new Provider()) finds
 * "SunJSSE" already there and changes nothing, as on Java 8.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "17", "Stand-in for the Java 8 JSSE provider class; JSSE itself comes from the JDK");
    }
}
