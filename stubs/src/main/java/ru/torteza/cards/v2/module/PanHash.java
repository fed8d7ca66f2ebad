/*
 * STAND-IN for the bank-card module (a host library that is not in the code): the hash of a card number.
 * See CardModuleManager for how a run or a test puts a card in.
 */
package ru.torteza.cards.v2.module;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PanHash {

    private final byte[] sha1;

    public PanHash(String pan) {
        try {
            sha1 = MessageDigest.getInstance("SHA-1").digest(pan.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getSha1() {
        return sha1;
    }
}
