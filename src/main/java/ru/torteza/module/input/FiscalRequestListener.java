/*
 * Callbacks for FiscalRequestTask: onResult receives the returned elements, and onRestore follows
 * an error dialog.
 */
package ru.torteza.module.input;

import java.util.Map;

public interface FiscalRequestListener {

	public void onResult(Map<String, Object> data);

	public void onRestore();

}
