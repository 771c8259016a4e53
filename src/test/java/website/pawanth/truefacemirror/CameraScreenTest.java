/*
 * Drives one mirror screen at a time through Robolectric on a simulated phone with a back and a
 * front camera, an accelerometer and a fixed JPEG picture, then checks preview, snapshot, save and
 * re-capture through the screen's two buttons and the files they leave. Each subclass names its
 * screen in screen(). setUpPhone runs first, then start() builds the activity and fires the
 * surface callback that the camera checks depend on. tilt() feeds accelerometer readings to the
 * screen's listener, and redQuarter() reads the saved snapshot back to tell how it was turned.
 */
package website.pawanth.truefacemirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A phone with a back and a front camera, for both mirror screens: the jobs they share are tested
 * here, once for each screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraScreenTest {

    /**
     * The application's sensor manager: tilt() sends readings through it, and one test counts the
     * listeners registered on it.
     */
    private ShadowSensorManager sensors;
    /**
     * Set by start(), so both this field and activity are null in a test until it calls start().
     */
    ActivityController<? extends Activity> controller;
    Activity activity;

    /**
     * start() builds whatever class this returns, so every test below runs once for each subclass.
     */
    abstract Class<? extends Activity> screen();

    @Before
    public void setUpPhone() throws IOException {
        // Camera 0 faces back and camera 1 faces front; the front sensor's 270 degrees gives the
        // orientations the tests expect, such as 90 with the display upright.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);

        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class));
        // The screen needs an accelerometer to listen to;
        // stoppingTheScreenDropsItsOrientationListener expects exactly one listener on it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // A landscape shot, 64 by 32, red in its top left quarter and blue elsewhere.
        BufferedImage shot = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 64, 32);
        g.setColor(Color.RED);
        g.fillRect(0, 0, 32, 16);
        // The picture is JPEG, which is lossy, so redQuarter tests colours against thresholds at
        // the centre of each quarter rather than for exact values.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(shot, "jpg", jpeg);
        // DeviceCamera.takePicture passes these bytes straight to the screen's picture callback.
        DeviceCamera.jpeg = jpeg.toByteArray();
        // The DeviceCamera fields are static and outlive a test, so they are reset here; openedOn
        // stays null unless a camera is opened.
        DeviceCamera.openedOn = null;
        DeviceCamera.displayOrientations.clear();
    }

    /** Starts the screen and hands it its surface, as the system does. */
    void start() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        // The surface arrives by hand at 1080 by 1920, as the system would report it once the
        // view's surface exists.
        TextureView textureView = activity.findViewById(R.id.textureView_actual);
        textureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    /**
     * Holds the phone at each angle in turn. The listener hears only of a changed angle, so
     * repeated readings of one bucket alternate a degree apart.
     */
    void tilt(int... degrees) {
        for (int d : degrees) {
            // The angle d becomes gravity in device x and y: at 0 it is (0, 9.81), upright; at 90
            // it is (-9.81, 0); at 180 it is (0, -9.81), upside down.
            double a = Math.toRadians(90 - d);
            float[] gravity = {(float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0f};
            // The sensor manager delivers each reading to every registered listener.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(gravity).build());
        }
    }

    Button button(int id) {
        return activity.findViewById(id);
    }

    boolean previewing() {
        // DeviceCamera.open records the camera it returns, so this reads the preview state of the
        // one opened last.
        return ((ShadowCamera) Shadow.extract(DeviceCamera.opened)).isPreviewing();
    }

    /**
     * The screens write their snapshot to this path, and the save and re-capture tests look for it
     * there.
     */
    static File snapshot() {
        return new File(Environment.getExternalStorageDirectory(), "snap_it.jpg");
    }

    /** Which quarter of the saved snapshot is red: "top left", "bottom right" and so on. */
    static String redQuarter() throws IOException {
        // The 64 by 32 landscape shot must come back as 32 by 64 portrait, so every snapshot is
        // expected to be turned a quarter.
        BufferedImage photo = ImageIO.read(snapshot());
        assertEquals(32, photo.getWidth());
        assertEquals(64, photo.getHeight());
        String red = null;
        // y takes 16 and 48 and x takes 8 and 24, the centres of the four 16 by 32 quarters; the
        // top left quarter's centre is (8, 16).
        for (int y = 16; y < 64; y += 32) {
            for (int x = 8; x < 32; x += 16) {
                Color c = new Color(photo.getRGB(x, y));
                if (c.getRed() > 200 && c.getBlue() < 60) {
                    // Fails if a second quarter also reads as red.
                    assertEquals(null, red);
                    red = (y < 32 ? "top " : "bottom ") + (x < 16 ? "left" : "right");
                }
            }
        }
        // Null when no quarter is red.
        return red;
    }

    @Test
    public void previewRunsOnTheFrontCameraOpenedOnTheCameraThread() {
        start();
        // DeviceCamera.open stores the name of the thread that called it.
        assertEquals("CameraHandlerThread", DeviceCamera.openedOn);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The front sensor at 270 with the display upright is shown at 90.
        assertEquals(90, (int) DeviceCamera.displayOrientations.get(0));
        assertTrue(previewing());
    }

    @Test
    public void previewFollowsTheDisplayRotation() {
        // Set before start() so the screen sees the rotation when it first sets the camera's
        // orientation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        start();
        // (270 + 90) % 360 = 0, and the mirror compensation leaves 0.
        assertEquals(0, (int) DeviceCamera.displayOrientations.get(0));
    }

    @Test
    public void aPhoneWithOneCameraOpensNone() {
        // The single camera keeps the default facing value of 0, which is CAMERA_FACING_BACK, so
        // the phone has no front camera.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        button(R.id.snap_it).performClick();
        assertEquals("Sorry! No front camera available", ShadowToast.getTextOfLatestToast());
        assertNull(DeviceCamera.openedOn);
    }

    @Test
    public void stoppingTheScreenDropsItsOrientationListener() {
        start();
        // restart() runs onStart too.
        controller.pause().stop().restart().resume();
        // One listener after a second start shows that the one from the first start was removed
        // when the screen stopped.
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void snapFreezesThePreviewAndOffersSave() {
        start();
        // Snapping takes the picture through DeviceCamera, writes snapshot() and leaves the
        // preview stopped.
        button(R.id.snap_it).performClick();

        assertTrue(snapshot().exists());
        assertFalse(previewing());
        assertEquals(activity.getString(R.string.re_capture), button(R.id.snap_it).getText());
        assertEquals(View.VISIBLE, button(R.id.save_it).getVisibility());
    }

    @Test
    public void saveCopiesTheSnapshotToPicturesAndStartsOver() {
        start();
        button(R.id.snap_it).performClick();
        // Kept so the saved copy can be checked for the same byte length.
        long size = snapshot().length();
        button(R.id.save_it).performClick();

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "TrueFace").listFiles();
        assertEquals(1, saved.length);
        // The name is TrueFace_, eight digits, an underscore and six digits, then .jpg.
        assertTrue(saved[0].getName().matches("TrueFace_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(size, saved[0].length());
        // A media scan broadcast for the saved file is expected as the first broadcast.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved image .*" + saved[0].getName()));
        assertStartedOver();
    }

    @Test
    public void recaptureDiscardsTheSnapshotAndStartsOver() {
        start();
        button(R.id.snap_it).performClick();
        // The second click lands on the same button, which now reads re-capture.
        button(R.id.snap_it).performClick();
        assertStartedOver();
    }

    @Test
    public void aFailedSaveKeepsTheSnapshotAndSaysSo() throws IOException {
        // The three failures below run in order and share state: each one after the first relies
        // on what the one before left behind.
        start();
        button(R.id.snap_it).performClick();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File trueFace = new File(pictures, "TrueFace");
        // TrueFace links to a folder inside a plain file, so it cannot be made.
        assertTrue(new File(pictures, "file").createNewFile());
        Files.createSymbolicLink(trueFace.toPath(), Paths.get("file", "TrueFace"));
        assertSaveFails(true);
        // A file named TrueFace: the copy cannot be written.
        assertTrue(trueFace.delete() && trueFace.createNewFile());
        assertSaveFails(true);
        // Save tapped before the snapshot is written.
        assertTrue(trueFace.delete() && snapshot().delete());
        assertSaveFails(false);
        // The save made the TrueFace folder but wrote nothing into it.
        assertEquals(0, trueFace.list().length);
    }

    /**
     * After a failed save the screen stays in its snapped state with the button still reading
     * re-capture, and no media scan is sent.
     */
    private void assertSaveFails(boolean snapshotKept) {
        button(R.id.save_it).performClick();
        assertEquals("Unable to save image.", ShadowToast.getTextOfLatestToast());
        assertEquals(snapshotKept, snapshot().exists());
        assertEquals(activity.getString(R.string.re_capture), button(R.id.snap_it).getText());
        assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());
    }

    /** The snapshot is gone, the preview runs again and the buttons are back to snapping. */
    private void assertStartedOver() {
        assertFalse(snapshot().exists());
        assertTrue(previewing());
        assertEquals(activity.getString(R.string.snap_it), button(R.id.snap_it).getText());
        assertEquals(View.GONE, button(R.id.save_it).getVisibility());
    }
}
