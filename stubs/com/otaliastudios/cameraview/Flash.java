// Stand-in for the CameraView library (com.otaliastudios.cameraview): flash modes the app sets.
package com.otaliastudios.cameraview;

public enum Flash {
    OFF,
    TORCH
}
