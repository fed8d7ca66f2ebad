/*
 * The two outcomes a ProcessingResult can report; JAXB writes each by constant name.
 */
package ru.torteza.srv.api.operation;

public enum ProcessingResultType {
    Ok, Error
}
