/*
 * Base for lock screens: start records the current terminal state, passes locale, dealer, point
 * and that state to the subclass's _start, then makes itself the context's active module. cancel
 * compares the live state with the recorded one and, only when they differ, clears the popup and
 * runs the given intent.
 */
package ru.torteza.module.lock;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public abstract class BaseLockModule implements LockModule {
    
    /** Environment context. */
    protected ApplicationContext context;
    
    /**
     * State seen at start and refreshed in cancel; it is the reference for spotting a change.
     */
    private TerminalState state;
    
    /** Log. */
    private Logger log;
    
    /**
     * Constructor.
     * @param context Application context.
     */
    public BaseLockModule(ApplicationContext context) {
        this.context = context;
        this.log = Logger.getLogger("gui");
    }
    
    
    
    @Override
    public int getType() {
        return 0;
    }
    
    @Override
    public int getInactivityTimeout() {
        return 1;
    }

    @Override
    public void start() {
        this.state = StateFacade.getState();
        this._start(ModuleHelper.getDefaultLocale(), ModuleHelper.getDealer(), ModuleHelper.getPoint(), this.state);

        this.context.setModule(this);
    }
    
    protected abstract void _start(Locale locale, Dealer dealer, Point point, TerminalState ts);
    
    
    @Override
    public void cancel(Intent intent) {
        TerminalState ts = StateFacade.getState();
        
        // An unchanged state leaves the lock in place, and the intent is not processed.
        if (!ts.equals(this.state)) {                  
            this.log.info("State was changed: " + this.state + "->" + ts + ", go to main menu");

            this.state = ts;

            this.context.getShell().showPopup(null);
            intent.process();
        }
    }

}
