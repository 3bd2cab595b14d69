/*
 * The contract both torch back ends follow: MainActivity calls init on resume, pause on pause and
 * release on destroy.
 */
package com.evriria.flashlight.torch;

import android.content.Context;

public interface TorchController {
    interface TorchListener {
        void onFlashUnavailable();

        void onCameraUnavailable();
    }

    void init(Context context);

    void turnOn();

    void turnOff();

    void release();

    void pause();
}
