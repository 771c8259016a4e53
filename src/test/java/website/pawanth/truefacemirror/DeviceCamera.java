package website.pawanth.truefacemirror;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera made more like a phone's: the picture is a real JPEG, setting the display
 * orientation leaves the sensor's orientation as it is, and the thread that opens it is noted.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    static byte[] jpeg;
    static String openedOn;
    static Camera opened;
    static final List<Integer> displayOrientations = new ArrayList<>();

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        openedOn = Thread.currentThread().getName();
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientations.add(degrees);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpegCallback) {
        jpegCallback.onPictureTaken(jpeg, realCamera);
    }
}
