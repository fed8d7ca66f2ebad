/*
 * Gives the rest of the program one synchronized entry point to the snack machine, wrapping a
 * SnackMachineAPI that talks to a fixed local address and port. Each query first connects if the
 * socket is not open, then forwards to the matching API call, casts the generic answer to its
 * concrete type and prints the outcome to standard output. A shared default instance is stored
 * statically, and getDefaultInstance returns null until setDefaultInstance has been called.
 */
package snack.machine.api;

import java.io.IOException;
import java.util.HashMap;

import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Answer.SnackInfoAnswer;
import snack.machine.model.Answer.StatusSMAnswer;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

public class SnackMachine {

	private static SnackMachine instance;
	
	/**
	 * There is one API object per machine, and every method is synchronized on this instance, so
	 * requests over its single socket never interleave.
	 */
	private SnackMachineAPI api = new SnackMachineAPI("127.0.0.1", 2180);
	
	public static SnackMachine getDefaultInstance() {
		return instance;
	}
	
	public static void setDefaultInstance(SnackMachine instance) {
		SnackMachine.instance = instance;
	}
	
	public synchronized boolean isConnected() {
		return api.isConnected();
	}
	
	public synchronized void connect() throws IOException {
		api.connect();
	}
	
	public synchronized StatusSM getStatus() throws Exception {
		if (!isConnected()) connect();
		StatusSM status = new StatusSM((StatusSMAnswer) api.getStatus());
		System.out.println("Current status:\n"+status);
		return status;
	}
	
	public synchronized ResNumCntAnswer getSnackCount(int SnackNumber) throws Exception {
		if (!isConnected()) connect();
		ResNumCntAnswer result = (ResNumCntAnswer) api.getSnackCount(SnackNumber);
		System.out.println("Count of snack #"+result.getSnackNumber()+" is: "+result.getSnackCount());
		return result;
	}
	
	public synchronized ResNumCntAnswer setSnackCount(int SnackNumber, int SnackCount) throws Exception {
		if (!isConnected()) connect();
		ResNumCntAnswer result = (ResNumCntAnswer) api.setSnackCount(SnackNumber, SnackCount);
		System.out.println("Result of set snackcount for snack #"+SnackNumber+" to "+SnackCount+" is: "+result.getResult());
		return result;
	}
	
	/**
	 * Two exchanges happen in a fixed order: first the dispense request's own answer, then the
	 * later dispense-result message. Element 0 of the returned array is the first answer and
	 * element 1 the second, whose snack-number field carries the drop state.
	 */
	public synchronized ResNumCntAnswer[] dispenseSnack(int SnackNumber, int SnackCount) throws Exception {
		if (!isConnected()) connect();
		ResNumCntAnswer result = (ResNumCntAnswer) api.dispenseSnack(SnackNumber, SnackCount);
		ResNumCntAnswer dispAns = (ResNumCntAnswer) api.waitAndAnswerOnDispense();
		ResNumCntAnswer[] res = {result, dispAns};
		System.out.println("Result of dispense "+SnackCount+" of snack #"+SnackNumber+" is: "+result.getResult());
		System.out.println("Request on result of dispense snack is: "+dispAns.getResult()+", dropstate: "+dispAns.getSnackNumber());
		return res;
	}
	
	public synchronized HashMap<String, Snack> getSnacks() throws Exception {
		if (!isConnected()) connect();
		HashMap<String, Snack> snacks = new HashMap<>();
		// Snacks are numbered from 1 up to the count in the status answer, so a count of 3 issues
		// six further requests, a count and an info request for each of numbers 1, 2 and 3. A
		// count of 0 returns an empty map. Entries are keyed by the string form of each Snack's
		// id.
		int snacksAmount = new StatusSM((StatusSMAnswer) api.getStatus()).getSnackAmount();
		for (int i = 1; i <= snacksAmount; i++ ) {
			Snack snack = new Snack((ResNumCntAnswer) api.getSnackCount(i));
			snack.setSnackInfo((SnackInfoAnswer) api.getSnackInfo(i));
			snacks.put(""+snack.getId(), snack);
		}
		return snacks;
	}
	
	public synchronized SnackInfoAnswer getSnackInfo(int SnackNumber) throws Exception {
		if (!isConnected()) connect();
		SnackInfoAnswer result = (SnackInfoAnswer) api.getSnackInfo(SnackNumber);
		System.out.println("Snack detail result: "+result.toString());
		return result;
	}

}
