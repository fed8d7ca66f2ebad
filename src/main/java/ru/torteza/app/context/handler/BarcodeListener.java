/*
 * Routes scanned barcodes to the menu while module type 1 is active. onChange either installs a
 * fresh inner listener on the shared scanner or clears it. Each scan looks up menu items matching
 * the trimmed code and opens the item at index 0, passing the barcode along under the key
 * "barcode".
 */
package ru.torteza.app.context.handler;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.gui.utils.menu.MenuByBarcodeVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.menu.MenuItem;

public class BarcodeListener implements ModuleTypeListener {
    
    /**
     * The scanner is fetched once, when this listener is constructed, and every module change
     * reconfigures that same instance.
     */
    private final BarcodeScanner sc = BarcodeScanner.getScanner();

    @Override
    public void onChange(int moduleType) {
        // barcodes are handled only while module type 1 is active
        if (moduleType == 1) {
            sc.setListener(new LocalBarcodeListener());
        } else {
            sc.setListener(null);
        }
    }
    
    private class LocalBarcodeListener implements BarcodeScannerListener {

        public void onData(String data) {
            if (data == null) {
                return;
            }
            data = data.trim();
            MenuByBarcodeVisitor bv = new MenuByBarcodeVisitor(data);
            MenuUtils.processMenu(bv);
            // If nothing matches, the scan is dropped without any feedback. If several items
            // match, only the one at index 0 is opened.
            if (!bv.getItems().isEmpty()) {
                MenuItem menuItem = bv.getItems().get(0);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("barcode", data);
                AppEnvironment.getInstance().open(menuItem, map);
            }
        }

    }
   
}
