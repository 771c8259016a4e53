/*
 * Shows a live front-camera preview on a TextureView and captures a still that is rotated by the
 * device's median orientation, mirrored left to right and written as JPEG to snap_it.jpg in
 * external storage; Save copies it to a timestamped file under Pictures/TrueFace and asks the
 * media scanner to index it. The camera is opened on a HandlerThread while the calling thread
 * waits. An orientation listener fills a five-slot ring of quarter-turn buckets whose median the
 * picture callback reads. onStart wires the listeners and buttons before onResume uses them, and
 * onStop or surface destruction releases the camera, so the next startPreview reopens it.
 */
package website.pawanth.truefacemirror;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

public class MirrorActivity extends AppCompatActivity {

    /**
     * Set when the TextureView's surface becomes available; startPreview hands it to the camera.
     */
    private SurfaceTexture surfaceTexture;
    private Camera camera;

    int surfaceWidth = 0;
    /**
     * Tells onSurfaceTextureAvailable whether to start preview; onSnapIt clears it after a capture
     * so a recreated surface leaves the preview off.
     */
    boolean previewActive = false;
    private CameraThread cameraThread = null;

    private OrientationEventListener orientationListener;
    private int sampleIndex;
    /**
     * Ring buffer of the last five orientation buckets (0-3). sampleIndex is the next slot to
     * write; maxSampleIndex is the highest slot filled so far, or -1 before any sample.
     */
    private int[] orientationSamples = new int[5];
    private int maxSampleIndex = -1;
    /**
     * Median bucket 0 to 3 of the recent samples, read by the JPEG callback to choose the
     * rotation.
     */
    private int orientation;

    private Button snapButton, saveButton;
    private TextureView textureView;

    /**
     * Throws when src is missing, as when the snapshot has not been written yet. Otherwise dst is
     * created or truncated, then filled with src's full contents.
     */
    private void copyFile(File src, File dst) throws IOException {
        if (!src.exists()) {
            throw new FileNotFoundException(src.getPath());
        }

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();

        if (outChannel != null && inChannel != null)
            outChannel.transferFrom(inChannel, 0, inChannel.size());

        if (inChannel != null)
            inChannel.close();

        if (outChannel != null)
            outChannel.close();
    }

    /**
     * Returns null when the directory cannot be created or type is not MEDIA_TYPE_IMAGE. Names
     * have one-second resolution, so two saves in the same second share a name and the later copy
     * replaces the earlier.
     */
    private static File createOutputFile(int type) {

        File outFile = null,
                outDir = new File(
                        Environment
                                .getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "TrueFace");
        boolean dirExists = true;
        String timeStamp;

        // If mkdirs fails, dirExists turns false and null is returned.
        if (!outDir.exists()) {
            dirExists = outDir.mkdirs();
        }

        if (dirExists) {

            // Local time pattern; a save at 14:03:07 gets a name ending in _140307.jpg.
            timeStamp = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss").format(new Date());

            if (type == MEDIA_TYPE_IMAGE)
                outFile =
                        new File(outDir.getPath() +
                                File.separator +
                                "TrueFace_" + timeStamp + ".jpg");
        } else
            Log.e("TrueFace", "failed to create directory");

        return outFile;
    }

    /**
     * Opens nothing while a camera is held. Camera.open takes a camera id, so this opens the
     * camera whose id equals the CAMERA_FACING_FRONT constant, and only when more than one camera
     * exists. A failed open leaves camera null, which startPreview and takePhoto check.
     */
    private void openFrontCamera() {
        if (camera == null) {
            if (Camera.getNumberOfCameras() > 1) {
                try {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                } catch (RuntimeException exception) {
                    Log.e("TrueFace", "failed to open front camera");
                }
            } else {
                Toast.makeText(getApplicationContext(),
                               "Sorry! No front camera available",
                               Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Blocks the calling thread until openFrontCamera has finished on the camera thread, so camera
     * is settled when this returns.
     */
    private void runOnCameraThread() {

        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }

        // postAndWait calls wait, which needs this monitor. The post happens while the lock is
        // held, and the runnable's synchronized signal cannot run until wait releases it, so the
        // notify cannot arrive before the wait and be lost.
        synchronized (cameraThread) {
            cameraThread.postAndWait();
        }
    }

    /**
     * Sets previewActive first, even when no camera can be opened, then returns early if camera is
     * still null.
     */
    private void startPreview() {
        previewActive = true;
        runOnCameraThread();
        if (camera == null) {
            return;
        }

        // adjust display rotation for camera
        int displayOrientation = calculateDisplayOrientation();
        camera.setDisplayOrientation(displayOrientation);

        // Attempt setting camera texture ...
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            Toast.makeText(this, "Unable to open camera.",
                           Toast.LENGTH_LONG).show();
        }
        camera.startPreview();
    }

    /**
     * Calls startPreview first so a camera is open and previewing, which takePicture requires.
     * takePicture returns at once; the third callback, for JPEG data, does the work later, and the
     * first two are empty.
     */
    private void takePhoto() {

        startPreview();
        if (camera == null) {
            return;
        }
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                // One fixed path shared with onSnapIt and onSaveIt, so each capture replaces the
                // last unsaved one.
                File pictureFile = new File(Environment.getExternalStorageDirectory(), "snap_it.jpg");

                if (pictureFile.exists()) {
                    pictureFile.delete();
                }

                try {
                    // Decode the captured data to actual picture ...
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // Rotate the captured image according to the device orientation
                    Matrix matrix1 = new Matrix();
                    // Buckets come from the orientation listener: 0 rotates by -90 degrees, 1 by
                    // 180, 2 by 90 and 3 not at all.
                    switch(orientation) {

                        case 0:
                            matrix1.postRotate(-90f);
                            break;

                        case 1:
                            matrix1.postRotate(180f);
                            break;

                        case 2:
                            matrix1.postRotate(90f);
                            break;

                        case 3:
                            matrix1.postRotate(0f);
                            break;
                    }

                    Bitmap rotated = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix1, true);

                    // Mirror the image ...
                    Matrix matrix2 = new Matrix();
                    // A -1 x scale flips the rotated image left to right.
                    matrix2.preScale(-1.0f, 1.0f);

                    // Recreate the bitmap from the rotated source bitmap.
                    bitmap = Bitmap.createBitmap(
                            rotated, 0, 0, rotated.getWidth(), rotated.getHeight(),
                            matrix2, false);

                    bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();

                    FileOutputStream fos =
                            new FileOutputStream(pictureFile.getPath());
                    fos.write(byteArray);
                    fos.close();

                } catch (IOException exception) {
                    Log.e("TrueFace",
                            "Exception in photoCallback",
                            exception);
                }
                // The callback's own camera parameter shadows the field, so the field is reached
                // through MirrorActivity.this. The preview stays stopped until startPreview runs
                // again.
                MirrorActivity.this.camera.stopPreview();
            }
        });
    }

    /**
     * Uses the front camera's info when more than one camera exists, otherwise the back camera's,
     * matching openFrontCamera's test.
     */
    public int calculateDisplayOrientation() {

        Camera.CameraInfo info = new Camera.CameraInfo();
        int displayOrientation = 0;

        if (Camera.getNumberOfCameras() > 1)
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        else
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Each display rotation maps to its own degrees: 0, 90, 180 or 270.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;
        }

        // Example: a front camera with orientation 270 on an unrotated display gives (270 + 0) %
        // 360 = 270, then (360 - 270) % 360 = 90. A back camera with orientation 90 on a display
        // at 90 degrees gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360; // compensate the mirror
        } else { // back-facing
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }

        return displayOrientation;
    }

    /**
     * Returns 0 before any sample arrives. Sorts a copy of the filled slots, leaving the ring in
     * order, then takes index maxSampleIndex/2; with all five slots filled, that is index 2.
     */
    protected int getMedianOrientation() {

        if (maxSampleIndex < 0)
            return 0;
        // Example: samples 3, 0, 3, 3, 1 sort to 0, 1, 3, 3, 3 and index 2 gives 3. With two
        // filled slots, maxSampleIndex 1 gives index 0, the lower value.
        int[] sorted = Arrays.copyOf(orientationSamples, maxSampleIndex + 1);
        Arrays.sort(sorted);
        int median = maxSampleIndex / 2;
        return sorted[median];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);
    }

    @Override
    protected void onDestroy() {

        // Releases the camera if onStop or surface destruction left it held, then stops the camera
        // thread's looper.
        super.onDestroy();
        if (camera != null) {

            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (cameraThread != null) {
            cameraThread.quit();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Returns the screen to its snap state on every resume, whatever caption was shown before.
        snapButton.setText(this.getString(R.string.snap_it));
        saveButton.setVisibility(View.GONE);

        snapButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * Copies the fixed snapshot to a new Pictures/TrueFace file; a missing snapshot makes copyFile
     * throw, which ends in the toast below.
     */
    public void onSaveIt(View view) {

        File src =
                new File(Environment.getExternalStorageDirectory(),
                        "snap_it.jpg"),
                dst = createOutputFile(MEDIA_TYPE_IMAGE);

        if (dst == null) {
            Toast.makeText(this, "Unable to save image.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {

            copyFile(src, dst);
        } catch (IOException exception) {
            Log.e("TrueFace", "Error copying file to Pictures folder.");
            // The snapshot is kept, so Save can be tried again.
            Toast.makeText(this, "Unable to save image.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (src.exists())
        {
            src.delete();
        }

        // Broadcast here to add the entry to Gallery ...
        Intent updGalleryIntent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(dst));
        sendBroadcast(updGalleryIntent);

        Toast.makeText(MirrorActivity.this, "Saved image  " + dst.getName(),
                Toast.LENGTH_SHORT).show();

        // Restarts the live preview, which also sets previewActive, and returns the buttons to the
        // snap state.
        startPreview();
        snapButton.setText(R.string.snap_it);
        saveButton.setVisibility(View.GONE);
    }

    /**
     * The caption picks the action: snap_it, compared ignoring case, captures; any other caption,
     * as after a capture, deletes the snapshot and restarts preview. Both buttons are disabled
     * during the step and enabled again at the end.
     */
    public void onSnapIt(View view) {

        Button button = (Button)view;
        String caption = button.getText().toString();
        button.setEnabled(false);
        saveButton.setEnabled(false);

        if (caption.equalsIgnoreCase(this.getString(R.string.snap_it))) {

            takePhoto();
            // startPreview inside takePhoto set this true; clearing it keeps a recreated surface
            // from restarting preview over the capture.
            previewActive = false;
            button.setText(R.string.re_capture);
            saveButton.setVisibility(View.VISIBLE);
        }
        else {

            File thisFile = new File(Environment.getExternalStorageDirectory(), "snap_it.jpg");
            if (thisFile.exists())
                thisFile.delete();

            startPreview();
            previewActive = true;
            button.setText(R.string.snap_it);
            saveButton.setVisibility(View.GONE);
        }
        button.setEnabled(true);
        saveButton.setEnabled(true);
    }

    @Override
    protected void onStart() {

        super.onStart();
        previewActive = true;
        orientationListener =
                new OrientationEventListener(getApplicationContext(),
                                             SensorManager.SENSOR_DELAY_NORMAL) {

                    @Override
                    public void onOrientationChanged(int orientation) {

                        // Adding 45 centres each bucket on a right angle: raw 350 gives 35 and
                        // bucket 0, 100 gives 145 and bucket 1, 200 gives 245 and bucket 2, 280
                        // gives 325 and bucket 3. The unknown reading -1 gives 44, bucket 0.
                        orientation += 45;
                        if (orientation >= 360) { orientation -= 360; }
                        int current = orientation / 90;
                        // maxSampleIndex grows to the highest slot written and stops at 4.
                        if (sampleIndex > maxSampleIndex) {
                            maxSampleIndex = sampleIndex;
                        }
                        // Write then advance: the sixth sample wraps to slot 0 and replaces the
                        // oldest.
                        orientationSamples[sampleIndex] = current;
                        ++sampleIndex;
                        if (sampleIndex == orientationSamples.length) {
                            sampleIndex = 0;
                        }
                        // Recomputed on each sample, so the picture callback reads the median of
                        // the latest five, or of fewer early on.
                        MirrorActivity.this.orientation = getMedianOrientation();

                    }
                };

        if (orientationListener != null) {

            orientationListener.enable();
        }

        textureView = findViewById(R.id.textureView_actual);
        textureView.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                                  int width,
                                                  int height) {
                // Start processing the surface ...
                surfaceTexture = surface;
                surfaceWidth =  width;
                // After a capture previewActive is false, so a new surface leaves the preview
                // stopped.
                if (previewActive)
                    startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                    int width,
                                                    int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                // Returning true lets the TextureView release the SurfaceTexture; the camera is
                // released first so it no longer draws into it.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // Found here rather than in onCreate; onResume depends on these being set.
        snapButton = findViewById(R.id.snap_it);
        saveButton = findViewById(R.id.save_it);
    }

    @Override
    protected void onStop() {

        // onStart makes and enables a new listener each time.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Releasing on stop frees the camera; onStart sets previewActive, and the next
        // startPreview reopens it through the camera thread.
        if (camera != null) {

            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onStop();
    }

    // Opens the camera on a background thread and blocks until it is done
    private class CameraThread extends HandlerThread {

        Handler handler = null;

        CameraThread() {

            super("CameraHandlerThread");
            // The thread must be started before getLooper, which returns null for a thread that
            // was never started.
            start();
            handler = new Handler(getLooper());
        }

        /**
         * notify needs the monitor, so this waits until the caller's wait has released it.
         */
        synchronized void signal() {
            notify();
        }

        void postAndWait() {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    openFrontCamera();
                    signal();
                }
            });

            try {
                // Must be called while holding this object's monitor, which runOnCameraThread's
                // synchronized block provides; without it wait throws
                // IllegalMonitorStateException. An interrupt only logs, and the caller continues
                // whether or not the camera is open.
                wait();
            } catch (InterruptedException exception) {
                Log.w("TrueFace", "wait was interrupted");
            }
        }
    }
}
