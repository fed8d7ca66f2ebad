/*
 * Reports a problem when the process's open file descriptor count reaches 100 above the last
 * reported level, which starts at 400. The level then moves up to that count, so 512 is reported
 * and the next report needs 612.
 */
package ru.torteza.application;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import ru.torteza.app.ProblemNotifier;

public class OpenFilesWatcher implements Runnable{
    private static final int STEP = 100;
    private long filesCount = 400;
    public void run() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof UnixOperatingSystemMXBean){
            long count = ((UnixOperatingSystemMXBean)os).getOpenFileDescriptorCount();
            if (count >= filesCount+STEP){
                ProblemNotifier.getDefaultNotifier().onProblem("Open files count: "+count);
                filesCount = count;
            }
        }        
    }

    /**
     * Lets callers skip scheduling where the JVM gives no Unix descriptor count, since run would
     * then do nothing.
     */
    public static boolean isSupported(){
        return ManagementFactory.getOperatingSystemMXBean() instanceof UnixOperatingSystemMXBean;
    }
}
