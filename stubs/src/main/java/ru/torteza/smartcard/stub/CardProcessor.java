/*
 * STAND-IN for a smart-card processor plug-in (not in the code): the advanced input module loads
 * ru.torteza.smartcard.<handler>.CardProcessor by name; handler "stub" gives the stand-in
 * processor of ru.torteza.hdwbridge.sc.SmartCardProcessor.
 */
package ru.torteza.smartcard.stub;

import ru.torteza.hdwbridge.sc.SmartCardProcessor;

public class CardProcessor extends SmartCardProcessor {
}
