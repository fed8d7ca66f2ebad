/*
 * Lock screen that unlocks on a four-click code. The constructor builds the screen and a four-slot
 * ring of clicks; _start initialises the screen from locale, dealer, point and the state's error
 * code and shows it as a popup wired to the inner listener. Each area click is stored in the ring,
 * and the last four clicks are folded into a decimal number. A match with the configured code
 * closes the popup and opens the admin provider.
 */
package ru.torteza.module.lock;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui.screen.popup.lock.LockScreenClick;
import ru.torteza.gui.screen.popup.lock.LockScreenListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.gui2.screen.custom.LockScreenInit;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public class GuiLockModule extends BaseLockModule {
    
    /** Screen. */
    private ComplexLockScreen screen;
    
    /** button click. */
    private LockScreenClick[] clicks;
    
    /** Index. */
    private int index;
    
    private LockScreenListener lockScreenListener;
    
    private Logger log;
    
    /**
     * Constructor.
     * @param context application context
     */
    public GuiLockModule(ApplicationContext context) {
        super(context);
        this.screen = ComponentFactory.getInstance().createLockScreen();
        
        // Slots start as area 0, so before four clicks the missing older digits count as zero; for
        // example, a single click on area 5 gives 5.
        this.clicks = new LockScreenClick[4];
        for (int i = 0; i < 4; i++) {
            this.clicks[i] = new LockScreenClick(0);
        }
        this.lockScreenListener = new LocalLockScreenListener(); 
        this.log = Logger.getLogger("gui");
    }
   
    @Override
    public void _start(Locale locale, Dealer dealer, Point point, TerminalState ts) {
        LockScreenInit init = new LockScreenInit(locale,
                                                 dealer,
                                                 point,
                                                 Integer.toString(ts.getErrorCode()));
        // The popup part may be null; the screen is still shown, but no listener is attached.
        LockScreen ls = this.screen.init(init);
        
        if (ls != null) {
            ls.setListener(this.lockScreenListener);
        }
        
        this.context.showScreen(this.screen);
        this.context.getShell().showPopup(ls);
    }
    
    
    private class LocalLockScreenListener implements LockScreenListener {

        @Override
        public void onAreaClick(LockScreenClick lsc) {
            UserAction.getInstance().update();
            
            // Сохраним нажатие.
            GuiLockModule.this.clicks[GuiLockModule.this.index] = lsc;
            
            // Сформируем код.
            int sum = 0;
            // The newest click is the units digit, and older ones take tens, hundreds and
            // thousands: clicks on areas 2, 0, 3, 1 in that order give 2031.
            for (int i = 0; i < 4; i++) {
                int j = GuiLockModule.this.index - i;
                // Wraps backwards around the ring: with index 1 and i 3, j is -2 and becomes 2.
                if (j < 0) {
                    j = 4 + j;
                }
                sum += GuiLockModule.this.clicks[j].getAreaId() * Math.pow(10, i);
            }
            
            // Advanced after the sum, so the next click lands in the following slot.
            GuiLockModule.this.index = (GuiLockModule.this.index + 1) % 4;
            
            // Every click is checked against the last four, so no reset is needed after a wrong
            // code. The code is the Module.lock.code setting of params.properties.
            if (sum == AppDefaults.getInstance().getIntegerValue("Module.lock.code", 1643)) {
                GuiLockModule.this.log.info("Unlock screen");
                
                GuiLockModule.this.context.getShell().showPopup(null);
                AppEnvironment.getInstance().open(ProviderType.AdminProvider);
            } else {
                GuiLockModule.this.log.error("wrong code: " + sum);
            }
        }
    }
    
}
