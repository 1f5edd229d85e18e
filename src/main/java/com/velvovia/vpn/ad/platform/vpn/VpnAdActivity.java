/*
 * Full-screen screen that shows the manager's pending ad. On creation it picks one of two layouts
 * using a country list from a remote parameter. It finishes at once if no ad is pending; otherwise
 * it records the showing, binds the views, fills in the ad's text and a remaining-bytes line, and
 * loads the icon, banner and optional background images asynchronously. The close button finishes
 * the screen, and the install button does too once the ad's cached file exists on disk, reporting
 * a click to the manager first. Destroying a screen that showed an ad tells the manager it was
 * closed.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.utils.VpnState;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.ad.platform.vpn.model.AdCachedFile;
import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import org.json.JSONArray;

public class VpnAdActivity extends BaseActivity {
    private TextView remainBytesTextView;
    private ImageView iconImageView;
    private ImageView picImageView;
    private ImageView backgroundImageView;
    private TextView appNameTextView;
    private TextView contentTextView;
    private Button installButton;

    private ImageLoader imageLoader;
    private VpnAdManager adManager;
    private AdItem adItem;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The parameter is read as a JSON array of country codes; a match selects the alternate
        // layout, and anything else, including a value that fails to parse, falls back to the
        // default layout.
        if ( isCountryInList( Analytics.getParam( "vpn_ad_country_V_2.8.4" ) ) ) {
            setContentView( R.layout.activity_vpn_ad_x );
        } else {
            setContentView( R.layout.activity_vpn_ad );
        }

        imageLoader = ImageLoader.getInstance();
        adManager = VpnAdManager.getInstance( this );

        // getInstance creates the singleton on first use, but getCurrentAd is null when no ad
        // qualified; finishing here skips binding, so populateViews never reads a null adItem.
        if ( adManager == null || adManager.getCurrentAd() == null ) {
            finish();
        } else {
            // onAdShown stores the current time under the preference key that isAdReady compares
            // against today, so readiness stays false for the rest of that day.
            adManager.onAdShown();
            adItem = adManager.getCurrentAd();
            bindViews();
            populateViews();
        }
    }

    /**
     * Overridden with an empty body and no super call, so the base activity's version of this step
     * does nothing on this screen.
     */
    @Override
    protected void cancelWakeupAndWifiNotifications() {

    }

    /**
     * True only when the device country is non-empty and equals one array entry ignoring case,
     * e.g. country "in" with ["IN","PK"] gives true; a malformed array is caught and yields false.
     */
    private boolean isCountryInList( String countriesJson ) {
        String country = AppUtils.getCountry( this );
        if ( !TextUtils.isEmpty( country ) ) {
            try {
                JSONArray jsonArray = new JSONArray( countriesJson );
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    String countryitem = jsonArray.optString( i );
                    if ( country.equalsIgnoreCase( countryitem ) ) {
                        return true;
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void bindViews() {
        // The close and install buttons share clickListener, which tells them apart by view id.
        Button closeButton = ( Button ) findViewById( R.id.close_button );
        closeButton.setOnClickListener( clickListener );

        remainBytesTextView = ( TextView ) findViewById( R.id.remain_bytes_textview );
        iconImageView = ( ImageView ) findViewById( R.id.icon_imageview );
        picImageView = ( ImageView ) findViewById( R.id.pic_imageview );
        // findViewById returns null when the inflated layout has no such view, and every later use
        // of the background view is guarded for that case.
        backgroundImageView = ( ImageView ) findViewById( R.id.background_imageview );
        appNameTextView = ( TextView ) findViewById( R.id.app_name_textview );
        contentTextView = ( TextView ) findViewById( R.id.content_textview );
        installButton = ( Button ) findViewById( R.id.instanll_button );
        installButton.setOnClickListener( clickListener );
    }

    private void populateViews() {
        // The formatted byte count is appended after the label text; buildHighlightedText then
        // styles everything after the first ':'.
        long rxBytes = VpnState.getRemainBytes();
        remainBytesTextView.setText( buildHighlightedText( getString( R.string.remain_bytes ) + AppUtils.formatBytes( rxBytes ) ) );

        // Each text view keeps its layout text when the ad leaves the matching field empty.
        if ( !TextUtils.isEmpty( adItem.title ) ) {
            appNameTextView.setText( adItem.title );
        }
        if ( !TextUtils.isEmpty( adItem.description ) ) {
            contentTextView.setText( adItem.description );
        }
        if ( !TextUtils.isEmpty( adItem.buttonText ) ) {
            installButton.setText( adItem.buttonText );
        }

        // The loads are not bound to views; one shared listener routes each finished bitmap by
        // comparing its URI with the ad's URLs, and the background is requested only when its view
        // exists and the ad has a URL.
        imageLoader.loadImage( adItem.iconUrl, imageLoadListener );

        imageLoader.loadImage( adItem.bannerUrl, imageLoadListener );
        if ( backgroundImageView != null
                && !TextUtils.isEmpty( adItem.backgroundUrl ) ) {
            imageLoader.loadImage( adItem.backgroundUrl, imageLoadListener );
        }
    }

    // Highlights the part of the text after the first ':' in red and a larger size
    private SpannableString buildHighlightedText( String text ) {
        // Example: "Left:5 MB" has its colon at index 4, so both spans cover indices 5..9, "5 MB";
        // with no colon the index is -1 and the spans cover the whole text. The size 20 is in dip
        // because of the true flag.
        int colonIndex = text.indexOf( ":" );
        SpannableString span = new SpannableString( text );
        span.setSpan( new ForegroundColorSpan( Color.RED ),
                colonIndex + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        span.setSpan( new AbsoluteSizeSpan( 20, true ), colonIndex + 1, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        return span;
    }

    /**
     * Failures and cancellations are ignored, so the affected view is left unchanged.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted( String imageUri, View view ) {

        }

        @Override
        public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {

        }

        @Override
        public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
            // Checked in order, so if iconUrl and bannerUrl are equal only the icon view receives
            // the bitmap; both URLs must be non-null because equals is called on them.
            if ( adItem.iconUrl.equals( imageUri ) ) {
                iconImageView.setImageBitmap( loadedImage );
            } else if ( adItem.bannerUrl.equals( imageUri ) ) {
                picImageView.setImageBitmap( loadedImage );
            } else if ( !TextUtils.isEmpty( adItem.backgroundUrl )
                    && adItem.backgroundUrl.equals( imageUri ) && backgroundImageView != null ) {
                backgroundImageView.setImageBitmap( loadedImage );
            }
        }

        @Override
        public void onLoadingCancelled( String imageUri, View view ) {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // When the cached file or its File is missing, or the file is gone from disk, the
            // install click returns without reporting or finishing, so the screen stays open.
            if ( v.getId() == R.id.instanll_button ) {
                AdCachedFile cachedFile = adItem.getCachedFile();
                if ( cachedFile == null
                        || cachedFile.file == null
                        || !cachedFile.file.exists() ) {
                    return;
                }

                if ( adItem != null ) {
                    adManager.onAdClicked();
                }
            }

            // Reached by the close button and by an install click whose cached file exists.
            finish();
        }
    };

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if ( resultCode == Activity.RESULT_OK ) {
            switch ( requestCode ) {
                case 1:
                    // For request 1 with RESULT_OK the shown ad's cached file is deleted; this
                    // requires getCachedFile() and its file to be non-null here.
                    adItem.getCachedFile().file.delete();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adItem is null when onCreate finished early, so onAdClosed is reported only for a screen
        // that actually showed an ad.
        if ( adItem != null ) {
            adManager.onAdClosed();
        }
    }
}
