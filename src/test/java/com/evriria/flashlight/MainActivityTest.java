/*
 * Robolectric tests that run MainActivity through its lifecycle on a simulated device with one
 * camera, "0", tap its background image, and check the light. On the camera2 path the light is
 * read from the CameraManager shadow's torch mode. On the legacy path it is the flash mode of the
 * Camera held inside the activity's controller. The tests also check the image shown and the
 * latest toast. setUpDevice runs before every test, and withFlash must be called before the
 * activity is built, since the no-flash toast already appears during setup.
 */
package com.evriria.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both fields are set again for each test by setUpDevice and shared with the helpers below.
     */
    private Application application;
    private CameraManager cameraManager;

    /** A device with one camera, "0"; withFlash() gives it a flash. */
    @Before
    public void setUpDevice() {
        application = RuntimeEnvironment.getApplication();
        cameraManager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        // Default characteristics are enough here, and every torch assertion addresses the camera
        // by this id.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * Tests that skip this see the flash_na toast when the activity starts.
     */
    private void withFlash() {
        shadowOf(application.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /** Below API 23, createController() picks the legacy camera. */
    private ActivityController<MainActivity> startBelowApi23() {
        // The real level is saved so that only create() runs at LOLLIPOP_MR1 (API 22); the
        // remaining lifecycle steps and the rest of the test run at the normal level again.
        final int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // No saved state is passed, as for a fresh launch.
        return activity.start().postCreate(null).resume().visible();
    }

    private static Camera legacyCamera(final MainActivity activity) {
        // Reads the private "controller" field and then its "camera" field by reflection; this
        // works only on the legacy path, and tests read it again after lifecycle steps because the
        // instance can change.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "camera");
    }

    private static String flashMode(final Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    private static void tap(final MainActivity activity) {
        activity.findViewById(R.id.background).performClick();
    }

    private static int shownImage(final MainActivity activity) {
        // Returns the resource id the ImageView's drawable was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.background)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsDarkImageUnderTheActionBarAndKeepsScreenOn() {
        withFlash();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Flashlight", activity.getSupportActionBar().getTitle());
        assertEquals(R.drawable.darkness, shownImage(activity));
        // The flag is checked bitwise, because other window flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void tapsTurnTheTorchOnAndOffThroughCamera2() {
        withFlash();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(activity);
        // The shadow records the torch state per camera id, so this reflects what the activity
        // asked camera "0" to do.
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.lightness, shownImage(activity));

        tap(activity);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.darkness, shownImage(activity));
    }

    /** A camera service that fails to list its cameras. */
    @Implements(CameraManager.class)
    public static class ShadowUnlistableCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
        }
    }

    @Test
    @Config(shadows = ShadowUnlistableCameraManager.class)
    public void tapAfterCamerasFailToListSaysCameraUnavailable() {
        withFlash();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears toasts raised during setup, so the assertion sees only the tap's toast.
        ShadowToast.reset();

        tap(activity);
        assertEquals(application.getString(R.string.camera_na), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsSetTheLegacyCameraFlashToTorchAndOffBelowApi23() {
        withFlash();
        final MainActivity activity = startBelowApi23().get();

        tap(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(legacyCamera(activity)));
        assertEquals(R.drawable.lightness, shownImage(activity));

        tap(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(legacyCamera(activity)));
    }

    @Test
    public void withoutFlashStartSaysSoAndTapLightsNothing() throws Exception {
        cameraManager.setTorchMode("0", false);
        // No flash feature is declared here, so the toast shown during setup is flash_na, and a
        // later tap reports camera_na and leaves the torch off.
        final MainActivity camera2 = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(application.getString(R.string.flash_na), ShadowToast.getTextOfLatestToast());
        tap(camera2);
        assertEquals(application.getString(R.string.camera_na), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));

        // Clears the camera2 activity's toasts, so the legacy activity's own startup toast is the
        // one checked.
        ShadowToast.reset();
        final MainActivity legacy = startBelowApi23().get();
        assertEquals(application.getString(R.string.flash_na), ShadowToast.getTextOfLatestToast());
        tap(legacy);
        assertEquals(application.getString(R.string.camera_na), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseLetsGoOfAnUnlitCameraAndKeepsALitOne() {
        withFlash();
        final ActivityController<MainActivity> controller = startBelowApi23();
        final MainActivity activity = controller.get();
        // Kept so its identity and released state can be checked after pause.
        final Camera first = legacyCamera(activity);

        // With the torch off, pause releases the camera, so the tap after resume has to work on a
        // different Camera instance.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        tap(activity);
        final Camera second = legacyCamera(activity);
        assertNotSame(first, second);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(second));

        // With the torch lit, pause keeps the same camera in torch mode, and the next tap turns
        // that same instance off.
        controller.pause();
        assertFalse(shadowOf(second).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(second));
        controller.resume();
        tap(activity);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(second));
    }

    @Test
    public void destroyPutsOutTheTorchOrReleasesTheLegacyCamera() {
        withFlash();
        final ActivityController<MainActivity> camera2 = Robolectric.buildActivity(MainActivity.class).setup();
        tap(camera2.get());
        // Going through full teardown with the torch on leaves the camera2 torch off.
        camera2.pause().stop().destroy();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));

        final ActivityController<MainActivity> legacy = startBelowApi23();
        tap(legacy.get());
        final Camera camera = legacyCamera(legacy.get());
        // The legacy camera ends up released on destroy even though its torch was on.
        legacy.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
