/*
 * A one-screen flashlight in which tapping the full-screen image toggles the torch and swaps the
 * picture between lit and dark. A controller is chosen once in onCreate: the CameraManager-based
 * one on API 23 and up, otherwise the older Camera-based one. Both get a listener that turns
 * failures into short toasts. The lifecycle drives the controller: init on every resume, pause on
 * pause and release on destroy, so turnOn and turnOff only reach hardware after a resume has set
 * things up.
 */
package com.evriria.flashlight;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evriria.flashlight.torch.Camera2TorchController;
import com.evriria.flashlight.torch.LegacyTorchController;
import com.evriria.flashlight.torch.TorchController;

public class MainActivity extends AppCompatActivity {

    private TorchController controller;
    private ImageView backgroundView;
    private boolean torchOn;

    /**
     * Controllers call this from init, turnOn and turnOff when the flash or camera cannot be used.
     */
    private TorchController.TorchListener listener = new TorchController.TorchListener() {
        @Override
        public void onFlashUnavailable() {
            showToast(R.string.flash_na);
        }

        @Override
        public void onCameraUnavailable() {
            showToast(R.string.camera_na);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles from the last requested state, so a tap while lit asks for off.
            setTorch(!torchOn);
        }
    };

    private void updateImage(final boolean on) {
        backgroundView.setImageResource(on ? R.drawable.lightness : R.drawable.darkness);
    }

    /**
     * The activity's flag and image follow the request; the controller keeps its own torch flag
     * for its pause logic.
     */
    private void setTorch(final boolean on) {
        if (on) {
            controller.turnOn();
        } else {
            controller.turnOff();
        }
        torchOn = on;
        updateImage(torchOn);
    }

    private void showToast(final int resId) {
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * VERSION_CODES.M is API 23, where CameraManager.setTorchMode became available.
     */
    private boolean supportsCamera2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public TorchController createController() {
        if (supportsCamera2()) {
            return new Camera2TorchController(listener);
        }
        return new LegacyTorchController(listener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backgroundView = findViewById(R.id.background);
        backgroundView.setOnClickListener(clickListener);
        controller = createController();
        // FLAG_KEEP_SCREEN_ON stops the display timing out while this window is visible.
        keepScreenOn();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs on every resume because pause may have dropped the controller's camera handle
        // while the torch was off.
        controller.init(this);
    }
}
