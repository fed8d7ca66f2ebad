package ru.torteza.system.util;

import java.security.SecureRandom;

/**
 * Генератор пин-кодов сдачи: 16 цифр, как их вводят на экране ввода пин-кода (****-****-****-****)
 */
public class PinCodeGenerator {

    private static final int LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    private PinCodeGenerator() {
    }

    public static String generate() {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }
}
