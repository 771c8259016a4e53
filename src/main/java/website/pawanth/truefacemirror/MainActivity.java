/*
 * Acts as the home screen: it counts visits in default shared preferences, asks for camera and
 * storage permissions, loads a banner and an interstitial ad, and launches the mirror screens,
 * help, sharing and the store page. onStart reads VISIT_COUNT, opens HelpActivity when it was 0
 * and stores the count plus one. onResume, which runs after it, uses that count to pace the
 * interstitial and to pick the rating or the share layout. The rating buttons write
 * CAN_ASK_FOR_RATING, which onResume reads at the next visit.
 */
package website.pawanth.truefacemirror;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate; its listener loads a new ad each time one is closed, so a later onResume
     * can show a ready ad.
     */
    public InterstitialAd interstitialAd;
    int visitCount;
    SharedPreferences prefs;
    RelativeLayout ratingLayout, shareLayout;
    private AdView adView;

    private void requestAppPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Skips the check and returns true below API 23, when context or permissions is null, or for
     * an empty list; otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends share_text immediately followed by play_store_link and a newline, with no separator
     * added, as plain text through a chooser titled share_via.
     */
    private void shareApp() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getString(R.string.play_store_link) + "\n");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
    }

    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public void openPlayStore() {

        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.play_store_link)));
        startActivity(viewIntent);
    }

    /**
     * Does nothing when no ad has finished loading, and starts no load itself; onResume requests
     * one on the other visits.
     */
    public void showInterstitial() {

        if (interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public void onClassicButton(View view) {
        // Launch the MirrorActivity ...
        Intent intent = new Intent(getApplicationContext(), MirrorActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ratingLayout = findViewById(R.id.relative_layout_rating);
        shareLayout = findViewById(R.id.relative_layout_share);
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_true_face));
        // Reloading on close keeps an ad ready for the next visit that is a multiple of six.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestAd();
            }
        });

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Runs after onStart has stored the count. Visits 6, 12, 18 and so on show the interstitial if
     * one is loaded; every other visit starts a load, so the ad requested on visit 5 is the one
     * shown on visit 6.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Displays an interstitial ad
        if (visitCount > 1 && visitCount % 6 == 0)
            showInterstitial();
        else
            requestAd();

        // Conditionally display rating bar
        if (prefs.getBoolean("CAN_ASK_FOR_RATING", true)  && visitCount > 5
                && visitCount % 4 == 0) {

            // Shown on visits 8, 12, 16 and so on while CAN_ASK_FOR_RATING is unset or true; visit
            // 4 fails the greater-than-five test. Only one of the two layouts is visible at a
            // time.
            ratingLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        } else {
            ratingLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        // Check for required permissions for Android M and above ...
        super.onStart();
        String[] permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Because hasPermissions returns true below API 23, the runtime request happens only on
        // API 23 and up, and then asks for all three at once if any one is missing.
        if (!hasPermissions(MainActivity.this, permissions)) {

            int PERMISSION_ALL = 101;
            requestAppPermissions(permissions, PERMISSION_ALL);
        }

        // Get the number of visits and increment the count ...
        visitCount = prefs.getInt("VISIT_COUNT", 0);

        // Every onStart counts as a visit, including a return to this screen after another
        // activity stopped it, so help opens only while nothing is stored; if this screen was
        // stopped behind help, closing help makes the count 2.
        if (visitCount == 0) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }

        visitCount += 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("VISIT_COUNT", visitCount);
        editor.apply();
    }

    public void onTrueFaceButton(View view) {
        // Launch the TrueMirrorActivity ...
        Intent intent = new Intent(getApplicationContext(), TrueMirrorActivity.class);
        startActivity(intent);
    }

    /**
     * Stores true, the same as the default, so the rating layout returns on the next qualifying
     * visit; this only hides it for now.
     */
    public void on_later_clicked(View view) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CAN_ASK_FOR_RATING", true);
        editor.apply();
        ratingLayout.setVisibility(View.GONE);
    }

    public void on_never_clicked(View view) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CAN_ASK_FOR_RATING", false);
        editor.apply();
        ratingLayout.setVisibility(View.GONE);
    }

    /**
     * Stores false like on_never_clicked, so the rating layout is not shown again after the store
     * page opens.
     */
    public void on_rate_us_clicked(View view) {

        // Redirect to Play Store ...
        openPlayStore();
        ratingLayout.setVisibility(View.GONE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CAN_ASK_FOR_RATING", false);
        editor.apply();
    }

    public void on_share_clicked(View view) {

        shareApp();
    }
}
