/*
 * Checks that ModuleStore makes each module it is given current and passes its type to every
 * listener, and that cancelling a module with a BackIntent runs the Restorable the intent wraps.
 * The helper module(type) builds a minimal Module whose cancel just processes the intent it
 * receives.
 */
package ru.torteza.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.torteza.intent.BackIntent;
import ru.torteza.intent.Intent;

public class ModuleStoreTest {

    private static Module module(final int type) {
        return new Module() {
            public int getType() { return type; }
            public int getInactivityTimeout() { return -1; }
            // cancel hands the intent straight to process, so whatever processing the intent does
            // happens synchronously inside cancel.
            public void cancel(Intent intent) { intent.process(); }
        };
    }

    /** Each module set becomes current and its type reaches every listener, even past a failing one. */
    @Test
    public void setModuleNotifiesTypes() {
        ModuleStore store = new ModuleStore();
        final List<Integer> seen = new ArrayList<Integer>();
        store.addListener(new ModuleTypeListener() {
            // This listener is registered first and always throws, so the second listener still
            // getting both types shows that one failing listener does not stop the others.
            public void onChange(int moduleType) { throw new IllegalStateException(); }
        });
        store.addListener(new ModuleTypeListener() {
            public void onChange(int moduleType) { seen.add(moduleType); }
        });
        Module payment = module(3);
        store.setModule(module(1));
        store.setModule(payment);
        assertSame(payment, store.getModule());
        // Types arrive in the order setModule was called: 1, then 3.
        assertEquals("[1, 3]", seen.toString());
    }

    /** Cancelling with a back intent (type 3, as the payment module checks) restores the parent step. */
    @Test
    public void backIntentRestoresParent() {
        // A one-element array lets the anonymous Restorable set a flag that the test method can
        // read afterwards.
        final boolean[] restored = {false};
        Intent back = new BackIntent(new Restorable() {
            public void restore() { restored[0] = true; }
        });
        assertEquals(3, back.getType());
        module(3).cancel(back);
        assertTrue(restored[0]);
    }
}
