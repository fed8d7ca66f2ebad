package ru.torteza.hardware.proto.payonline;

import java.io.IOException;

/**
 * Ждет, пока режим и подрежим не станет нужными путем проверки краткого статуса ФР.
 */
public class Helper {
	/**
	 * Polls up to 100 times at 100 ms intervals, about 10 s in all. It returns quietly both on
	 * timeout and on a status error, and interruption becomes an IOException.
	 */
	public static void waitUntil(Api api, int state, int substate) throws IOException {
		for (int i = 0; i < 100; i++) {
				 Result<Status> status = api.getShortStatus();
				 if (status.getError() != 0) {
					 return;
				 }
				 if (status.getData().getMode() == state && status.getData().getSubMode() == substate) {
					 return;
				 }
				 try {
					 Thread.sleep(100);
				 } catch (InterruptedException ex) {
					 Thread.currentThread().interrupt();
				     throw new IOException(ex);
				 }

		}
	}
}
