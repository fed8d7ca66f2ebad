/*
 * Template for spooler jobs: print reports state 1 before calling the subclass _print, 2 after it
 * returns, and 3 if it throws PrinterException or IOException, which are then swallowed. Without a
 * listener, no notifications are sent.
 */
package ru.torteza.hdw.dev.printer.spooler;

import java.awt.print.PrinterException;
import java.io.IOException;

import ru.torteza.hdw.dev.printer.PrintModule;

public abstract class BasePrinterJob implements PrinterJob {
        
    private JobStateListener jobStateListener;
    
    public BasePrinterJob() {}
    
    public BasePrinterJob(JobStateListener jobStateListener) {
        this.jobStateListener = jobStateListener;
    }

    @Override
    public void print(PrintModule printer) {        
        try {
            notifyState(1);
            // Exceptions of any other type propagate without a state-3 notification.
            _print(printer);
            notifyState(2);
        } catch (PrinterException ex) {
            notifyState(3);
        } catch (IOException ex) {
            notifyState(3);
        }
    }
    
    abstract void _print(PrintModule printer) throws PrinterException, IOException;  
    
    
    private void notifyState(int state) {
        if (jobStateListener != null) {
            jobStateListener.onState(state);
        }
    }        
    
}
