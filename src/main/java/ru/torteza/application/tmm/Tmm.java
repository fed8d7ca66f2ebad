package ru.torteza.application.tmm;

import ru.torteza.ecard.TransportModule;

/**
 * Транспортный модуль электронных карт программы (есть, когда задан путь MPPK).
 */
public class Tmm {

    private static TransportModule instance;

    private Tmm() {
    }

    public static TransportModule getInstance() {
        return instance;
    }

    public static void setInstance(TransportModule tm) {
        instance = tm;
    }
}
