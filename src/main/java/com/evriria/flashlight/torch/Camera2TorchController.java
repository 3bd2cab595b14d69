/*
 * Lights the flash through CameraManager.setTorchMode on the first camera id the system lists,
 * without opening a camera. init fetches the manager and caches the id. turnOn and turnOff need
 * that manager, and they report to the listener when it is missing or a call throws. pause drops
 * the manager unless the torch is lit, so the next init fetches it again while the cached id is
 * reused. release switches the torch off and drops the manager.
 */
package com.evriria.flashlight.torch;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class Camera2TorchController implements TorchController {

    /**
     * Null until init succeeds, and again after pause with the torch off, after release or after
     * an access error; turnOn and turnOff test it first.
     */
    private CameraManager cameraManager;
    private TorchListener listener;
    /**
     * Kept across pauses and releases, so later inits skip the id lookup.
     */
    private String cameraId;
    /**
     * Changes only after setTorchMode returns, so a failed call leaves the previous value; pause
     * reads it.
     */
    private boolean torchOn;

    public Camera2TorchController(final TorchListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        if (cameraManager != null) {
            try {
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            cameraManager = null;
        }
    }

    @Override
    public void init(final Context context) {
        // With no flash the manager stays null, so later turnOn or turnOff calls also report the
        // camera as unavailable.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            listener.onFlashUnavailable();
            return;
        }

        try {
            if (cameraManager == null) {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            }

            if (cameraManager != null) {
                if (cameraId == null) {
                    cameraId = cameraManager.getCameraIdList()[0];
                }
            } else {
                listener.onCameraUnavailable();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Without a camera id the manager is of no use; init tries again on the next resume.
            cameraManager = null;
            listener.onCameraUnavailable();
        }
    }

    @Override
    public void pause() {
        // The camera manager is kept while the torch is lit
        if (!torchOn) {
            // Keeping the manager while lit lets the torch stay on in the background and lets
            // release switch it off on destroy.
            cameraManager = null;
        }
    }

    @Override
    public void turnOff() {
        if (cameraManager == null) {
            listener.onCameraUnavailable();
            return;
        }

        try {
            cameraManager.setTorchMode(cameraId, false);
            torchOn = false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            listener.onCameraUnavailable();
        }
    }

    @Override
    public void turnOn() {
        if (cameraManager == null) {
            listener.onCameraUnavailable();
            return;
        }

        try {
            cameraManager.setTorchMode(cameraId, true);
            torchOn = true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            listener.onCameraUnavailable();
        }
    }

}
