/*
 * Declares an empty public class with no fields or methods.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public class ValidatorApi {
}
