/*
 * Submits a task to the supplied executor when the module type changes to 1. The task sets the
 * coffee machine to mode 2 unless its current mode is already 2 or 0, and a null executor makes
 * every change a no-op.
 */
package ru.torteza.application;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import ru.torteza.module.ModuleTypeListener;

public class CoffeeMachineSwitchModeListener implements ModuleTypeListener 
{
    
    private ExecutorService executorService;
    
    public CoffeeMachineSwitchModeListener(ExecutorService executorService)
    {
        this.executorService = executorService;
    }

    @Override
    public void onChange( int moduleType )
    {
        if ( moduleType == 1 && executorService != null )
        {
            executorService.submit( new LocalModeSwitcher() );
        }
    }    
    
    private class LocalModeSwitcher implements Runnable
    {

        @Override
        public void run()
        {
            try
            {
                StatusCM statusCM = CoffeeMachine.getDefaultInstance().getStatusCM();
                
                // Modes 0 and 2 are left alone; any other mode, for example 1, is switched to 2.
                if ( statusCM.getMode() != 2 && statusCM.getMode() != 0 )
                {
                    CoffeeMachine.getDefaultInstance().setMode( 2 );
                }
            }
            catch ( Exception ex )
            {
                // Exceptions from the status read or mode switch are logged, not rethrown, so the
                // submitted task completes normally.
                Logger.getLogger( "pay" ).error( ex, ex );
            }
        }        
        
    }
    
}
