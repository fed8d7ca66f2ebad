/*
 * Maps module type codes to log labels that hold both the name and the code.
 */
package ru.torteza.module;

/**
 * Readable names of module types for the log.
 */
public final class ModuleMessage {

    private ModuleMessage() {
    }

    public static String getModuleType(int type) {
        switch (type) {
            case 0: return "lock(0)";
            case 1: return "menu(1)";
            case 2: return "input(2)";
            case 3: return "payment(3)";
            case 5: return "processing(5)";
            case 9: return "reinit(9)";
            case 11: return "print(11)";
            // Unlisted codes, e.g. 4, give "module(4)", so any int can be printed.
            default: return "module(" + type + ")";
        }
    }
}
