/*
 * Runs SnackMachineStub on a daemon thread on a port it chooses, connects SnackMachineAPI and
 * checks the status, a dispense from slot 1 with its follow-up answer, the slot count, and a
 * refused dispense from an empty slot. The finally block closes the API socket before the stub.
 */
package snack.machine.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import snack.machine.model.StatusSM;
import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Answer.StatusSMAnswer;
import stubs.snack.SnackMachineStub;

public class SnackMachineAPITest {

    @Test(timeout = 10000)
    public void dispenseTakesSnacksFromSlot() throws Exception {
        SnackMachineStub stub = new SnackMachineStub(0);
        Thread t = new Thread(stub::run, "snack-stub");
        t.setDaemon(true);
        t.start();
        SnackMachineAPI api = new SnackMachineAPI("127.0.0.1", stub.getPort());
        try {
            api.connect();
            assertEquals(4, new StatusSM((StatusSMAnswer) api.getStatus()).getSnackAmount());

            // dispenseSnack answers the request only, and the drop is reported by
            // waitAndAnswerOnDispense, so the calls come in pairs. Result 0 is success here and 2
            // the refusal for empty slot 3. After one drop, slot 1 holds 3.
            assertEquals(0, (int) ((ResNumCntAnswer) api.dispenseSnack(1, 2)).getResult());
            ResNumCntAnswer dropped = (ResNumCntAnswer) api.waitAndAnswerOnDispense();
            assertEquals(0, (int) dropped.getResult());
            assertEquals(1, (int) dropped.getSnackNumber());
            assertEquals(3, (int) ((ResNumCntAnswer) api.getSnackCount(1)).getSnackCount());

            // empty slot: refused, nothing dropped, and the link still answers afterwards
            assertEquals(2, (int) ((ResNumCntAnswer) api.dispenseSnack(3, 1)).getResult());
            assertEquals(0, (int) ((ResNumCntAnswer) api.waitAndAnswerOnDispense()).getSnackNumber());
            assertTrue(api.getSnackInfo(2).toString().contains("Chocolate bar"));
        } finally {
            api.closeSocket();
            stub.close();
        }
    }
}
