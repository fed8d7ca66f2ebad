/*
 * Fixed set of kinds an Event can carry; with no custom mapping, JAXB writes each constant by its
 * name, so renaming one changes the value sent.
 */
package ru.torteza.srv.api.event;

public enum EventType {
    Start, Warning, SoftwareFault, Update, UpdateFault, MoneyCollection, VoidMoneyCollection, Jamm, KkmEvent,
    NumberFault, CalibrationFault, PromoterControl, ReferenceEvent, SearchService, ServiceMenuLogin
}
