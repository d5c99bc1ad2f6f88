package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.RecordingSession.class)
public class CameraActivityTest {
    /**
     * Robolectric's session shadow answers setRepeatingRequest/capture with 1 and drops them (no
     * CaptureCallback, no frame written to the targets); this one records them as well.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        static final List<String> requests = new ArrayList<>();
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.add("preview on " + session.getDevice().getId());
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.add("capture on " + session.getDevice().getId());
            return 1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RecordingSession.requests.clear();
        CameraManager manager = app.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG on the camera side */, new Size(640, 480))
                .addOutputSize(new Size(320, 240))
                .build());
        return characteristics;
    }

    /** Starts the camera screen and hands its view a surface: Robolectric's TextureView never gets one. */
    private ActivityController<CameraActivity> start(Intent intent) {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        AutoFitTextureView view = controller.get().findViewById(R.id.texture);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        runFor(0);
        return controller;
    }

    /** Moves the clock on by millis and runs what is due on every looper (the camera thread too). */
    private static void runFor(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
    }

    @Test
    public void previewOpensRequestedLensAndCapturesAfterTimer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start(intent().putExtra("camera", CameraCharacteristics.LENS_FACING_FRONT).putExtra("timer", 3));

        assertEquals(Arrays.asList("preview on 1"), RecordingSession.requests);
        runFor(2999);
        assertEquals(1, RecordingSession.requests.size());
        runFor(1);
        assertEquals(Arrays.asList("preview on 1", "capture on 1"), RecordingSession.requests);
        // "repeat" off: no second picture
        runFor(6000);
        assertEquals(2, RecordingSession.requests.size());
    }

    @Test
    public void defaultsAreBackLensAndOneSecond_repeatGoesOnWhileSet() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start(intent().putExtra("repeat", true));

        runFor(1000);
        runFor(1000);
        assertEquals(Arrays.asList("preview on 0", "capture on 0", "capture on 0"), RecordingSession.requests);
        app.getSharedPreferences("AMS", 0).edit().putBoolean("repeat", false).commit();
        runFor(1000);
        runFor(5000);
        assertEquals(4, RecordingSession.requests.size());
    }

    @Test
    public void autoOffTakesNoPicture() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start(intent().putExtra("auto", false));

        runFor(10000);
        assertEquals(Arrays.asList("preview on 0"), RecordingSession.requests);
    }

    @Test
    public void deniedPermissionEndsWithMessage() {
        ActivityController<CameraActivity> controller = start(intent());
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));

        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        runFor(0);
        assertEquals(app.getString(R.string.camera_permission_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        assertTrue(RecordingSession.requests.isEmpty());
    }
}
