/*
 * Decodes a state byte array from the device into StateListener callbacks. process walks the bytes
 * in order and calls one listener method per state code; codes 239, 238, 230, 226 and 225 also
 * consume the following byte as their argument. An array equal in content to the previous one is
 * ignored, so the same state list is reported only once until it changes.
 */
package ru.torteza.hardware.proto.essp;

import java.util.Arrays;

import ru.torteza.io.utils.BU;

public class StateHandler {

    private StateListener listener;
    /**
     * The previous array passed to process, kept by reference rather than copied, for the
     * duplicate check. It starts null, so the first non-empty array is always processed.
     */
    private byte[] last;

    public StateHandler(StateListener listener) {
        if (listener == null) {
            throw new NullPointerException("StateListener");
        }
        this.listener = listener;
    }

    public void process(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (Arrays.equals(data, last)) {
            return;
        }
        last = data;
        for (int i = 0; i < data.length; i++) {
            switch (BU.c(data[i])) {
                case 239:
                    // data[++i] moves past the argument byte so the loop does not read it as a
                    // state. For [239, 3, 235], this gives onRead(3) and then onStacked(). A code
                    // that takes an argument must not be the last byte, or the index goes out of
                    // range.
                    listener.onRead(BU.c(data[++i]));
                    break;
                case 238:
                    listener.onCredit(BU.c(data[++i]));
                    break;
                case 237:
                    listener.onRejecting();
                    break;
                case 236:
                    listener.onRejected();
                    break;
                case 235:
                    listener.onStacked();
                    break;
                case 234:
                    listener.onSafeJam();
                    break;
                case 233:
                    listener.onUnsafeJam();
                    break;
                case 232:
                    listener.onDisabled();
                    break;
                case 231:
                    listener.onStackerFull();
                    break;
                case 230:
                    listener.onFraudAttempt(BU.c(data[++i]));
                    break;
                case 227:
                    listener.onBoxRemoved();
                    break;
                case 226:
                    listener.onNoteClearedBox(BU.c(data[++i]));
                    break;
                case 225:
                    listener.onNoteClearedFront(BU.c(data[++i]));
                    break;
                case 241:
                    listener.onSlaveReset();
                    break;
                case 204:
                    listener.onStacking();
                    break;
                case 228:
                    listener.onBoxReplaced();
                    break;
                default:
                    // Any other code is reported with its value, and the loop continues with the
                    // next byte.
                    listener.onUnknownState(BU.c(data[i]));
                    break;
            }
        }
    }
}
