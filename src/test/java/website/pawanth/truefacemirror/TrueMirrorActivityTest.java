/*
 * Runs the shared camera-screen tests against TrueMirrorActivity and adds its own checks: the
 * preview is flipped left to right, the snapshot is turned but not mirrored, and the camera's
 * display orientation changes once the median of five readings changes.
 */
package website.pawanth.truefacemirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrueMirrorActivityTest extends CameraScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return TrueMirrorActivity.class;
    }

    @Test
    public void previewIsFlippedLeftToRight() {
        start();
        // The pairs are the points (0, 0) and (300, 0).
        float[] xs = {0, 0, 300, 0};
        ((TextureView) activity.findViewById(R.id.textureView_actual)).getTransform(null).mapPoints(xs);
        // On the 1080 wide surface each x becomes 1080 minus x, and y is unchanged.
        assertArrayEquals(new float[] {1080, 0, 780, 0}, xs, 0.01f);
    }

    @Test
    public void snapshotIsTurnedUprightAndNotMirrored() throws IOException {
        start();
        button(R.id.snap_it).performClick();
        // Turned upright, the red corner lands at the bottom left; it is not mirrored, unlike in
        // MirrorActivity.
        assertEquals("bottom left", redQuarter());
    }

    @Test
    public void changedMedianRestartsThePreviewOnceFiveReadingsAreIn() {
        start();
        // Four readings are not enough, so only the starting orientation of 90 is recorded.
        tilt(90, 91, 90, 91);
        assertEquals(Arrays.asList(90), DeviceCamera.displayOrientations);
        // Sideways: half a turn further.
        tilt(90);
        assertEquals(Arrays.asList(90, 270), DeviceCamera.displayOrientations);
        // Three readings near 180 change the median again, and the orientation goes back to 90.
        tilt(180, 181, 180);
        assertEquals(Arrays.asList(90, 270, 90), DeviceCamera.displayOrientations);
    }

    @Test
    public void sidewaysHalfTurnWrapsPastAFullTurn() {
        // With the display at 180 the starting orientation is 270, worked out the same way as 90
        // in the upright case.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        start();
        tilt(90, 91, 90, 91, 90);
        // 270 and a half turn is 90, not 450.
        assertEquals(Arrays.asList(270, 90), DeviceCamera.displayOrientations);
    }
}
