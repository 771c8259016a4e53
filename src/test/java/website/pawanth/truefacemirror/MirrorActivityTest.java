package website.pawanth.truefacemirror;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MirrorActivityTest extends CameraScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return MirrorActivity.class;
    }

    @Test
    public void snapshotIsTurnedUprightAndMirrored() throws IOException {
        start();
        button(R.id.snap_it).performClick();
        // Turned a quarter left, the red corner is at the bottom left; mirrored, bottom right.
        assertEquals("bottom right", redQuarter());
    }

    @Test
    public void medianOfTheReadingsTurnsTheSnapshot() throws IOException {
        start();
        tilt(180, 181, 180, 181, 180);
        button(R.id.snap_it).performClick();
        // Upside down the shot is turned a quarter right: red at the top right, mirrored top left.
        assertEquals("top left", redQuarter());

        button(R.id.snap_it).performClick();
        // 315 degrees is bucket 0, like 316, not a bucket past the four.
        tilt(315, 316, 315);
        button(R.id.snap_it).performClick();
        assertEquals("bottom right", redQuarter());
    }
}
