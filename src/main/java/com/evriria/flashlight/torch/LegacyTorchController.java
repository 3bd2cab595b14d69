/*
 * Drives the flash through the older Camera API by opening the default camera and switching its
 * flash mode between torch and off. init opens the camera once, and turnOn and turnOff share that
 * handle. They report to the listener when it is missing or a parameter change throws. pause
 * releases the camera only while the torch is off, so a lit torch survives the activity leaving
 * the foreground. release always frees it.
 */
package com.evriria.flashlight.torch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

public class LegacyTorchController implements TorchController {

    /**
     * Non-null means the camera is held open here and must be released in pause or release.
     */
    private Camera camera;
    private TorchListener listener;
    private boolean torchOn;

    public LegacyTorchController(final TorchListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void init(final Context context) {
        // A resume after pausing with the torch lit finds the camera still open and keeps it.
        if (camera != null) {
            return;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            listener.onFlashUnavailable();
            return;
        }

        try {
            // On a RuntimeException, for example when the camera is in use, camera stays null, and
            // turnOn and turnOff then report it unavailable.
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            listener.onCameraUnavailable();
        }
    }

    @Override
    public void pause() {
        if (camera == null) {
            return;
        }

        // The camera is kept while the torch is lit
        if (!torchOn) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void turnOff() {
        if (camera == null) {
            listener.onCameraUnavailable();
            return;
        }

        try {
            // setFlashMode only edits this local copy, so the parameters must be written back for
            // the mode to take effect.
            final Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            torchOn = false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            listener.onCameraUnavailable();
        }
    }

    @Override
    public void turnOn() {
        if (camera == null) {
            listener.onCameraUnavailable();
            return;
        }

        try {
            final Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            torchOn = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            listener.onCameraUnavailable();
        }
    }
}
