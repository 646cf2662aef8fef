/*
 * Runs the native MMP upload for one stored file name on a background thread.
 */
package com.cyvabex.cloud.mdm;

public class UploadMmpThread extends Thread {
	public String name;
    public UploadMmpThread(String file)
    {
    	name = file;
    }
    @Override
    public void run() {

        Mdm.NativeUploadMmp(name);
        
    }
	
	
}
