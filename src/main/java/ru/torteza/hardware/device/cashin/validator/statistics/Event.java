/*
 * Enumerates the validator events that the statistics store counts.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

public enum Event {
    Insert,
    TransportErrorReject, 
    OpticErrorReject, 
    CommonReject,      
    ProgramReject,
}
