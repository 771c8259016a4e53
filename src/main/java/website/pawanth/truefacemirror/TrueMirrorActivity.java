/*
 * Shows the front camera's live preview mirrored left to right in a TextureView, lets the user
 * snap a still, and saves it into a TrueFace folder under the public Pictures directory. An
 * orientation listener turns sensor angles into a quarter-turn step and smooths it with a median
 * over five samples. That step sets the preview's extra half turn and the rotation applied to the
 * captured still, and a change restarts the preview. The camera is opened on a separate handler
 * thread while the caller blocks until the open attempt ends. A captured still goes first to a
 * fixed scratch file, which Save copies to a timestamped file and the other button action deletes.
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

public class TrueMirrorActivity extends AppCompatActivity {

    private OrientationEventListener orientationListener = null;
    /**
     * Next slot to write in orientationSamples; it wraps to 0 after the last slot, so the array
     * holds the five most recent steps as a ring.
     */
    private int sampleIndex = 0;
    /**
     * Highest slot written so far, -1 before any sample. Once it reaches 4 the ring has been
     * filled, and only from then on does a step change restart the preview.
     */
    private int maxSampleIndex = -1;
    private Camera camera = null;
    private TextureView textureView = null;
    private SurfaceTexture surfaceTexture = null;
    private Button snapButton = null;
    private Button saveButton = null;
    int surfaceWidth = 0;
    /**
     * Only when this is true do orientation changes and a newly available surface restart the
     * preview; it is cleared while a snapped still is shown.
     */
    boolean previewActive = false;
    /**
     * Smoothed device step 0..3, read both when orienting the preview and when rotating the
     * captured still.
     */
    private int rotationStep = 0;
    private CameraThread cameraThread = null;
    private int[] orientationSamples = new int[5];

    /**
     * Runs the camera open off the UI thread; its own monitor is also the lock the caller waits on
     * until the open is done.
     */
    private class CameraThread extends HandlerThread {
        Handler handler = null;

        CameraThread() {
            super("CameraHandlerThread");
            // The thread is started first because getLooper returns null for a thread that has not
            // started, and otherwise waits until the looper exists.
            start();
            handler = new Handler(getLooper());
        }

        synchronized void signal() {
            notify();
        }

        /**
         * Posts openFrontCamera to the camera thread and blocks the caller until the runnable
         * signals, so camera is set, or still null on failure, when this returns.
         */
        void postOpenAndWait() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    openFrontCamera();
                    signal();
                }
            };
            handler.post(r);
            try {
                // wait needs this object's monitor, held because runOnCameraThread calls this
                // inside synchronized (cameraThread); waiting releases it so signal can enter and
                // notify. An interrupt only logs and returns.
                wait();
            } catch (InterruptedException e) {
                Log.w("TrueFace", "wait was interrupted");
            }
        }
    }

    private void copyFile(File src, File dst) throws IOException {
        // A missing source, as when the snapshot has not been written yet, throws. An existing
        // destination is truncated by FileOutputStream before the copy.
        if (!src.exists()) throw new FileNotFoundException(src.getPath());
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        outChannel.transferFrom(inChannel, 0, inChannel.size());
        inChannel.close();
        outChannel.close();
    }

    /**
     * Makes sure the camera is open, then orients the preview, binds it to the view's surface and
     * starts it. A snap, a save, the other button action, a new surface and a step change all call
     * this.
     */
    private void startPreview(int rotationStep) {
        previewActive = true;
        runOnCameraThread();
        // No front camera or a failed open leaves camera null, and the preview is skipped.
        if (camera == null) return;
        int degree = 0;
        int rotation = getCameraDisplayOrientation();

        // sideways device positions flip the preview by half a turn
        switch (rotationStep) {
            case 1:
            case 3:
                degree = 180;
                break;
        }
        // Example: a display orientation of 90 with step 1 gives (90 + 180) % 360 = 270; steps 0
        // and 2 keep 90.
        camera.setDisplayOrientation((rotation + degree) % 360);

        try {
            // surfaceTexture stays null until the view reports its surface, and that callback
            // calls this method again.
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            // After a failure only a toast is shown; startPreview is still called below.
            Toast.makeText(TrueMirrorActivity.this, "Unable to open camera.", Toast.LENGTH_LONG).show();
        }
        camera.startPreview();
    }

    /**
     * Builds a timestamped JPEG path under Pictures/TrueFace, creating the folder if needed; the
     * file itself is not created here.
     */
    private static File createImageFile(int type) {
        File pictureDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "TrueFace");

        if(!pictureDir.exists()) {
            if(!pictureDir.mkdirs()){
                Log.e("TrueFace", "failed to create directory");
                return null;
            }
        }

        // Names have one-second resolution, so two saves in the same second get the same path and
        // the later copy truncates the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Only MEDIA_TYPE_IMAGE yields a file. Any other type, or a directory that cannot be
        // created, returns null.
        if(type == MEDIA_TYPE_IMAGE) {
            return new File(pictureDir.getPath() + File.separator + "TrueFace_" + timeStamp + ".jpg");
        }
        return null;
    }

    /**
     * Runs on the camera thread. A camera already held is kept, so repeated startPreview calls
     * reuse it. With a single camera it shows a toast and camera stays null; a failed open only
     * logs.
     */
    private void openFrontCamera() {
        if(camera == null) {
            if (Camera.getNumberOfCameras() > 1) {
                try {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                } catch (RuntimeException ex) {
                    Log.e("TrueFace", "failed to open front camera");
                }
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! No front camera available", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creates the camera thread on first use and blocks until it has tried to open the camera. The
     * thread outlives onStop and is quit only in onDestroy.
     */
    private void runOnCameraThread() {
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }
        synchronized (cameraThread) {
            cameraThread.postOpenAndWait();
        }
    }

    /**
     * Starts the preview, reopening the camera if onStop released it, then requests a still. The
     * callbacks arrive later, and only the JPEG callback does any work.
     */
    private void takePicture(){
        startPreview(rotationStep);
        if (camera == null) return;
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // raw picture data is not used
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // A fixed scratch path in the external storage root, deleted first; onSaveIt reads
                // the same path and the other onSnapIt branch deletes it.
                File photoFile = new File(Environment.getExternalStorageDirectory(), "snap_it.jpg");
                if(photoFile.exists()) photoFile.delete();
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Matrix matrix = new Matrix();
                    // Rotate the image correctly
                    switch (rotationStep) {
                        // rotationStep is read when the picture arrives, not when it was
                        // requested.
                        case 0:
                            matrix.postRotate(-90);
                            break;
                        case 1:
                            matrix.postRotate(180);
                            break;
                        case 2:
                            matrix.postRotate(90);
                            break;
                        case 3:
                            matrix.postRotate(0);
                            break;
                    }
                    // The matrix is applied with filtering; a 1920x1080 still rotated by 90 or -90
                    // comes out 1080x1920.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encoded at JPEG quality 80, so the scratch file is a new compression of
                    // the decoded image, not the camera's own bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();
                    FileOutputStream fos = new FileOutputStream(photoFile.getPath());
                    fos.write(byteArray);
                    fos.close();
                } catch (IOException e) {
                    Log.e("TrueFace", "Exception in photoCallback", e);
                }
                // Stops the preview once the file is written; the next startPreview call restarts
                // it.
                TrueMirrorActivity.this.camera.stopPreview();
            }
        });
    }

    /**
     * Passes the new step so startPreview applies the half-turn rule again; prevRotation is not
     * used.
     */
    protected  void onRotationChanged(int prevRotation, int newRotation) {
        if(previewActive) startPreview(newRotation);
    }

    /**
     * Combines the camera's mounting angle with the display rotation. For a front camera mounted
     * at 270 with the display at 0, (360 - 270 % 360) % 360 = 90; with the display at 90, (270 +
     * 90) % 360 = 0 and the result is 0. A back camera at 90 with the display at 0 gives (90 - 0 +
     * 360) % 360 = 90.
     */
    public int getCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int result;
        int degrees = 0;
        int numCameras = Camera.getNumberOfCameras();

        if(numCameras > 1) {
            // choose front camera info if available
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        } else  {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        }

        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Example with a full ring: samples 3,3,0,3,0 sort to 0,0,3,3,3 and index 4 / 2 = 2 picks 3,
     * so two stray readings cannot change the step. Returns 0 before any sample.
     */
    protected int getMedianSample() {
        if(maxSampleIndex < 0) return 0;
        Arrays.sort(orientationSamples);
        int median = maxSampleIndex / 2;
        return orientationSamples[median];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_true_mirror);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any camera still held and quits the camera thread's looper; cameraThread keeps
        // its reference.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (cameraThread != null) {
            cameraThread.quit();
        }
    }

    /**
     * Puts the buttons back in the capture state. They are looked up in onStart, which runs before
     * onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        snapButton.setText(getString(R.string.snap_it));
        saveButton.setVisibility(View.GONE);
        snapButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * Copies the scratch still into Pictures/TrueFace, deletes the scratch only after the copy
     * succeeds, asks the media scanner to index the new file, then returns to the live preview.
     */
    public void onSaveIt(View v) {
        File photoFile = new File(Environment.getExternalStorageDirectory(), "snap_it.jpg");
        File pictureFile = createImageFile(MEDIA_TYPE_IMAGE);
        if (pictureFile == null) {
            Toast.makeText(this, "Unable to save image.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            copyFile(photoFile, pictureFile);
        } catch (IOException e) {
            Log.e("TrueFace", "Error copying file to Pictures folder.");
            // The snapshot is kept, so Save can be tried again.
            Toast.makeText(this, "Unable to save image.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(photoFile.exists()) photoFile.delete();
        Intent updGalleryIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(pictureFile));
        sendBroadcast(updGalleryIntent);
        Toast.makeText(this, "Saved image as " + pictureFile.getName(), Toast.LENGTH_SHORT).show();

        startPreview(rotationStep);
        snapButton.setText(getString(R.string.snap_it));
        saveButton.setVisibility(View.GONE);
    }

    /**
     * Branches on the button's current text: the snap label captures a still and shows Save, and
     * any other label deletes the scratch still and restarts the preview. The buttons are
     * re-enabled before this returns, while the capture itself finishes later in the JPEG
     * callback.
     */
    public void onSnapIt(View v) {
        Button b = (Button) v;
        String action = b.getText().toString();
        // disable buttons during transition
        b.setEnabled(false);
        saveButton.setEnabled(false);

        if (action.equalsIgnoreCase(getString(R.string.snap_it))) {
            takePicture();
            // takePicture's startPreview has just set this true, so it is cleared here to keep
            // orientation changes and a new surface from restarting the preview over the still.
            previewActive = false;
            b.setText(getString(R.string.re_capture));
            saveButton.setVisibility(View.VISIBLE);
        } else {
            File photoFile = new File(Environment.getExternalStorageDirectory(), "snap_it.jpg");
            if(photoFile.exists()) photoFile.delete();
            previewActive = true;
            startPreview(rotationStep);
            snapButton.setText(getString(R.string.snap_it));
            saveButton.setVisibility(View.GONE);
        }

        // enable buttons after processing is done
        b.setEnabled(true);
        saveButton.setEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here so the first available surface starts the preview.
        previewActive = true;

        orientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degOff) {
                // map the angle to a quarter-turn step 0..3
                degOff = degOff + 45;
                if (degOff >= 360) degOff = degOff - 360;
                // Example: 350 + 45 = 395, wrapped to 35, gives step 0; 100 + 45 = 145 gives 1;
                // 280 + 45 = 325 gives 3. ORIENTATION_UNKNOWN, -1, becomes 44 and counts as step
                // 0.
                degOff = degOff / 90;

                if (sampleIndex > maxSampleIndex) {
                    maxSampleIndex = sampleIndex;
                }

                orientationSamples[sampleIndex] = degOff;
                sampleIndex++;
                if (sampleIndex == orientationSamples.length) {
                    sampleIndex = 0;
                }

                int oldStep = rotationStep;
                rotationStep = getMedianSample();
                // Before the ring is full, samples still update rotationStep but do not restart
                // the preview.
                if (maxSampleIndex == orientationSamples.length - 1) {
                    if (oldStep != rotationStep) {
                        onRotationChanged(oldStep, rotationStep);
                    }
                }
            }
        };

        if (orientationListener != null) {
            orientationListener.enable();
        }

        textureView = findViewById(R.id.textureView_actual);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                surfaceTexture = st;
                surfaceWidth = w;
                Matrix m = new Matrix();
                float sx = -1.0f, sy = 1.0f;
                m.setScale(sx, sy);
                // Scaling x by -1 and then shifting by the width mirrors the image within the
                // view: with width 1080, x 0 maps to 1080 and x 1080 maps to 0.
                m.postTranslate(surfaceWidth, 0);
                textureView.setTransform(m);
                if(previewActive) startPreview(rotationStep);

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Frees the camera when the surface goes away; the next startPreview reopens it
                // through the camera thread.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }

                if (orientationListener != null) {
                    orientationListener.disable();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        snapButton = findViewById(R.id.snap_it);
        saveButton = findViewById(R.id.save_it);
    }

    @Override
    protected void onStop() {
        // Stops orientation updates and releases the camera. onStart builds a new listener, and
        // the next startPreview reopens the camera.
        if(orientationListener != null) {
            orientationListener.disable();
        }

        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onStop();
    }
}
