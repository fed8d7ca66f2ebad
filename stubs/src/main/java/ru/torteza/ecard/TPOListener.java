/*
 * STAND-IN for the e-card transport module (not in the code): what the module tells the kiosk.
 * Event 5 asks to present the card for writing.
 */
package ru.torteza.ecard;

import ru.torteza.ecard.model.Detail;

public interface TPOListener {

    void onEvent(int event, Detail detail, AnswerListener listener);

    void onError(long errorCode, String message);

    void onResult(Detail detail);
}
