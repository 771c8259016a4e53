/*
 * Tests the launcher screen through Robolectric. A visit counter kept in default shared
 * preferences decides when help opens, when the rating row takes the share row's place and when an
 * interstitial shows, and each button is checked by the intent it starts. launch() grants the
 * permissions and seeds VISIT_COUNT before building the activity, so each test states how many
 * visits came before, and the screen's own start adds one. Preferences carry over between launches
 * within a test, which the rating tests use for CAN_ASK_FOR_RATING. The ad classes under stubs
 * load at once and show an interstitial as an Interstitial ad toast.
 */
package website.pawanth.truefacemirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: firstLaunchOpensHelpAndAsksForPermissions compares the requested array
     * element by element.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Launches MainActivity with the permissions granted, after the given number of visits. */
    private ActivityController<MainActivity> launch(int earlierVisits) {
        // Granting before setup means the screen finds nothing to ask for.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // commit() writes synchronously, so the count is in place before the activity reads it.
        prefs.edit().putInt("VISIT_COUNT", earlierVisits).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void firstLaunchOpensHelpAndAsksForPermissions() {
        // Built without launch(): nothing is granted and the counter is unset, so this start is
        // visit 1.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(1, prefs.getInt("VISIT_COUNT", 0));
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedPermissionsAreNotAskedForAndHelpOpensOnlyOnce() {
        // Visit 1 opens help; visit 2 below does not.
        MainActivity activity = launch(0).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = launch(1).get();
        assertEquals(2, prefs.getInt("VISIT_COUNT", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void helpScreenHasToolbarAndContinueFinishesIt() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.getSupportActionBar() != null);

        help.findViewById(R.id.button_continue).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void ratingRowShowsOnEveryFourthVisitFromTheEighth() {
        // Six earlier visits make this visit 7: no rating row. Seven make it visit 8: rating shown
        // and share hidden. Three make it visit 4, which is a multiple of four but comes before
        // the eighth, so the row stays hidden.
        MainActivity activity = launch(6).get();
        assertEquals(View.GONE, visibility(activity, R.id.relative_layout_rating));
        assertEquals(View.VISIBLE, visibility(activity, R.id.relative_layout_share));

        activity = launch(7).get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.relative_layout_rating));
        assertEquals(View.GONE, visibility(activity, R.id.relative_layout_share));

        activity = launch(3).get();
        assertEquals(View.GONE, visibility(activity, R.id.relative_layout_rating));
    }

    @Test
    public void laterKeepsAskingAndNeverStops() {
        MainActivity activity = launch(7).get();
        click(activity, R.id.button_later);
        assertEquals(View.GONE, visibility(activity, R.id.relative_layout_rating));
        // Visit 12 is the next fourth visit, so after Later the row is back.
        assertEquals(View.VISIBLE, visibility(launch(11).get(), R.id.relative_layout_rating));

        // Clicked on the first activity, whose row is already hidden; the stored flag is what
        // stops later visits.
        click(activity, R.id.button_never);
        assertFalse(prefs.getBoolean("CAN_ASK_FOR_RATING", true));
        activity = launch(11).get();
        assertEquals(View.GONE, visibility(activity, R.id.relative_layout_rating));
        assertEquals(View.VISIBLE, visibility(activity, R.id.relative_layout_share));
    }

    @Test
    public void rateUsOpensTheStorePageAndStopsAsking() {
        MainActivity activity = launch(7).get();
        click(activity, R.id.button_rate_us);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.play_store_link), view.getDataString());
        assertEquals(View.GONE, visibility(activity, R.id.relative_layout_rating));
        assertFalse(prefs.getBoolean("CAN_ASK_FOR_RATING", true));
    }

    @Test
    public void shareOffersTheStoreLinkInAChooser() {
        // Visit 2 shows the share row.
        MainActivity activity = launch(1).get();
        click(activity, R.id.button_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_via),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is share_text, then the store link, then a newline.
        assertEquals(activity.getString(R.string.share_text)
                + activity.getString(R.string.play_store_link) + "\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void interstitialShowsOnEverySixthVisitAndTheNextIsRequested() {
        // Visit 5: the ad is loaded but not shown, so no toast yet.
        ActivityController<MainActivity> controller = launch(4);
        MainActivity activity = controller.get();
        assertTrue(activity.interstitialAd.isLoaded());
        assertNull(ShadowToast.getLatestToast());

        // Coming back from a mirror screen is the sixth visit.
        controller.pause().stop().restart().resume();
        assertEquals(6, prefs.getInt("VISIT_COUNT", 0));
        assertEquals("Interstitial ad", ShadowToast.getTextOfLatestToast());
        // The ad's show() clears the loaded flag, so loaded again means a new ad was requested
        // after it closed.
        assertTrue(activity.interstitialAd.isLoaded());
    }

    @Test
    public void twelfthVisitBringsBothInterstitialAndRatingRow() {
        // Visit 11, then the restart makes it 12, which is both a sixth visit and a fourth visit
        // from the eighth.
        ActivityController<MainActivity> controller = launch(10);
        controller.pause().stop().restart().resume();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.relative_layout_rating));
    }

    @Test
    public void mirrorButtonsOpenTheirScreens() {
        MainActivity activity = launch(1).get();
        // Cleared so the next started activity can only come from the button clicks below.
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.button_classic);
        assertEquals(MirrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.button_true_face);
        assertEquals(TrueMirrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
