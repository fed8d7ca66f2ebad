/*
 * Delegates startup to Application.main, passing the command-line arguments unchanged.
 */
package ru.torteza.configurator;

public class Appication {

    public static void main(String args[]) {
        Application.main(args);
    }

}
