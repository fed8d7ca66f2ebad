package ru.torteza.hardware.proto.essp;

/**
 * Short name under which the drivers call ErrorMessages.
 */
public class m extends ErrorMessages {
}
