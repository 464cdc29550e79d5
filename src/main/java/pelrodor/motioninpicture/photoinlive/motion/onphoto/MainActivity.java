/*
 * Home screen with Start and Album buttons that also loads ads and asks for storage permission.
 * Start opens ALSHDVPR_JavaActivity directly when preferences hold a last-project id, and
 * otherwise opens an image picker. The picker's result is kept in static fields before the same
 * activity is launched. A Google Mobile Ads interstitial is created in onCreate, reloaded each
 * time it closes, and shown after each navigation if it has finished loading. A Facebook
 * interstitial is shown as soon as it loads while Second_Main_Activity.firstfb is set, and a
 * Facebook native ad fills a container only when a network is present.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Appdata.Activity.Second_Main_Activity;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * The static fields hold the last button choice and the picker's request code, result code and
     * data. They are kept on the class rather than passed in the launched Intent.
     */
    public static boolean startChosen;
    public static int lastRequestCode;
    public static int lastResultCode;
    public static Intent lastResultData;


    ImageView startBtn, albumBtn;
    private InterstitialAd mInterstitialAdMob;
    NativeAd nativeAd;
    LinearLayout nativeAdContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);

        // The interstitial must be assigned before loadAdmobAd, which calls loadAd on this field.
        mInterstitialAdMob = createAdmobInterstitial();
        loadAdmobAd();
        loadFbNativeAd();

        // firstfb is cleared only in onInterstitialDismissed, so after a load error the flag stays
        // set and the next onCreate tries again. Once an ad has been dismissed, later onCreate
        // calls skip this block.
        if (Second_Main_Activity.firstfb){
            final com.facebook.ads.InterstitialAd interstitialAdFB = new com.facebook.ads.InterstitialAd(MainActivity.this, getResources().getString(R.string.fb_interstitial));
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                    Log.e("TAG", "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Second_Main_Activity.firstfb = false;
                    Log.e("TAG", "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e("TAG", "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d("TAG", "Interstitial ad is loaded and ready to be displayed!");
                    // Show the ad
                    interstitialAdFB.show();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d("TAG", "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d("TAG", "Interstitial ad impression logged!");
                }
            };

            interstitialAdFB.setAdListener(interstitialAdListener);
            interstitialAdFB.loadAd();

        }


        // Writes isDone=true to the "consentpreff" preferences on every creation.
        setPref();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The permission is requested on each onCreate without first checking whether it is
        // already granted.
        requestStoragePermission();

        startBtn = findViewById(R.id.startBtn);
        startBtn.setOnClickListener(this);
        albumBtn = findViewById(R.id.albumBtn);
        albumBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startBtn:
                // startChosen records which button was pressed last: true for Start, false for
                // Album.
                startChosen = true;
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

                // -1 is the default when "idUltimoProjeto" is absent; any stored id skips the
                // picker and goes straight to the editor.
                long idLastProject = sharedPreferences.getLong("idUltimoProjeto", -1);
                if (idLastProject != -1) {

                    startActivity(new Intent(this, ALSHDVPR_JavaActivity.class));
                    // The interstitial is shown after the next activity starts, and only if it has
                    // already loaded.
                    showAdmobInterstitial();

                    return;
                }
                // The picker uses request code 1. When no app can handle the Intent,
                // resolveActivity is null and the click does nothing.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tools_escolha_imagem)), 1);
                    showAdmobInterstitial();

                    return;
                }
                return;
            case R.id.albumBtn:
                startChosen = false;
                startActivity(new Intent(this, ALSHDVPR_MyAlbum.class));
                showAdmobInterstitial();

                return;
            default:
                return;
        }
    }


    public void setPref(){
        SharedPreferences sharedPreferences = getSharedPreferences("consentpreff", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isDone",true);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with non-null data is stored and opens ALSHDVPR_JavaActivity, whatever its
        // request or result code. A result with null data leaves the static fields unchanged and
        // opens nothing.
        if (data != null) {
            lastResultData = data;
            lastRequestCode = requestCode;
            lastResultCode = resultCode;
            startActivity(new Intent(this, ALSHDVPR_JavaActivity.class));
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 10 is the one onRequestPermissionsResult answers to; results for other
        // codes are ignored there.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 10) {
            return;
        }
        // A denial that may still be asked about (not "don't ask again"), or an empty result from an
        // interrupted request, triggers the request again.
        if (grantResults.length <= 0 || (grantResults[0] != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))) {
            requestStoragePermission();
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and Second_Main_Activity is then started in
        // its place.
        super.onBackPressed();
        Intent startScreen = new Intent(MainActivity.this, Second_Main_Activity.class);
        startActivity(startScreen);
        finish();

    }

    private InterstitialAd createAdmobInterstitial() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
             // A shown interstitial cannot be shown again, so a new one is requested as soon as it
             // closes.
             loadAdmobAd();
            }

            @Override
            public void onAdOpened() {
            }
        });
        return interstitialAd;
    }
    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }
    private void showAdmobInterstitial() {
        // Nothing is shown if the ad has not loaded yet; the call does not wait.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();

        }
    }
    public boolean isOnline() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and a network that is still
        // connecting counts as online.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    private void loadFbNativeAd() {
        nativeAdContainer = findViewById(R.id.native_ad_container);
        // When offline the container is hidden and no native ad is requested.
        if (isOnline()){
            nativeAdContainer.setVisibility(View.VISIBLE);
            nativeAd = new NativeAd(this, getResources().getString(R.string.native_fb));
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                    Log.e("TAG", "Native ad finished downloading all assets.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Native ad failed to load
                    Log.e("TAG", "Native ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Native ad is loaded and ready to be displayed
                    Log.d("TAG", "Native ad is loaded and ready to be displayed!");
                    // Inflate Native Ad into Container
                    nativeAdContainer = findViewById(R.id.native_ad_container);
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    // Add the Ad view into the ad container.

                    LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer, false);
                    nativeAdContainer.addView(adView);

                    // The AdChoices container is looked up through the activity after adView is
                    // attached, and the AdChoices view goes in at index 0.
                    LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                    AdChoicesView adChoicesView = new AdChoicesView(MainActivity.this, nativeAd, true);
                    adChoicesContainer.addView(adChoicesView, 0);

                    // Create native UI using the ad metadata.
                    AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                    TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                    Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
                    // Set the Text.
                    nativeAdTitle.setText(nativeAd.getAdvertiserName());
                    nativeAdBody.setText(nativeAd.getAdBodyText());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    // INVISIBLE keeps the button's space in the layout when the ad has no call to
                    // action.
                    nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                    sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
                    // Create a list of clickable views
                    List<View> clickableViews = new ArrayList<>();
                    // Only the title and the call-to-action button are registered as clickable
                    // parts of the ad.
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);

                    // Register the Title and CTA button to listen for clicks.
                    nativeAd.registerViewForInteraction(
                            adView,
                            nativeAdMedia,
                            nativeAdIcon,
                            clickableViews);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Native ad clicked
                    Log.d("TAG", "Native ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Native ad impression
                    Log.d("TAG", "Native ad impression logged!");
                }
            };
            // Request an ad
            nativeAd.setAdListener(nativeAdListener);
            nativeAd.loadAd();
        }else {
            // A GONE container takes no space, so the layout closes up around it.
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

}
