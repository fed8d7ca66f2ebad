/*
 * Declares an empty public class with no fields and no methods.
 */
package ru.torteza.application.cdm;

public class CDMStatisticSender {
}
