// Stand-in for the CameraView library (com.otaliastudios.cameraview): the callback that receives
// a taken picture (JPEG bytes).
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }
}
