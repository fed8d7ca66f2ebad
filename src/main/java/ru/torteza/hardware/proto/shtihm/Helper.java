/*
 * Polls api.getShortStatus every 100 ms, at most 100 times or about 10 s, until mode and submode
 * both match; a status whose isOk is false, a match, and running out of polls all end by returning
 * normally.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;

public class Helper
{
    public static void waitUntil(Api api, int state, int substate) throws IOException
    {
        for (int i = 0; i<100; i++)
        {
            Result<Status> ss  = api.getShortStatus();
            
            if (!ss.isOk())
                return;
            
            if ((ss.getData().getMode() == state) && (ss.getData().getSubMode() == substate))
                return;

            try
            {
                Thread.sleep(100);
            } catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            }
        }
    }
}
