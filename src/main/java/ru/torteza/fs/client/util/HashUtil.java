package ru.torteza.fs.client.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Подпись запросов.
 */
public class HashUtil {

    /**
     * SHA-256 строки в UTF-8, 64 шестнадцатеричные цифры в нижнем регистре.
     */
    public static String createSHA256(String data) {
        return DigestUtils.sha256Hex(data.getBytes(StandardCharsets.UTF_8));
    }
}
