/*
 * Runs the native MMP download on its own background thread.
 */
package com.cyvabex.cloud.mdm;

public class DownloadMmpThread extends Thread
{
     @Override
    public void run() {

        Mdm.NativeDownloadMmp();

    }	
}
