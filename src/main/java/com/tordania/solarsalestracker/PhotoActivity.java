/*
 * Opens one lead's images page in a WebView. The lead_id from the intent ends the path, and the
 * user id and API token read from shared preferences go as request headers.
 */
package com.tordania.solarsalestracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The lead's photo step: the images page of the web app, sent with the same UserID and APIKey
 * headers as LeadMGMTActivity sends them. Links stay inside the WebView.
 */
public class PhotoActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Final because the WebViewClient below reads it for every followed link; a missing user
        // id sends "0".
        final Map<String, String> headers = new HashMap<>();
        headers.put("UserID", String.valueOf(prefs.getInt("user_id", 0)));
        headers.put("APIKey", prefs.getString("api_token", ""));

        String url = "https://app.fieldcrm.example/leads/app_view_images/" + getIntent().getStringExtra("lead_id");

        WebView photoWebView = (WebView) findViewById(R.id.photoWebView);
        photoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, headers);
                return true;
            }
        });
        photoWebView.getSettings().setJavaScriptEnabled(true);
        photoWebView.loadUrl(url, headers);
    }

    /**
     * PhonePhotoActivity overrides this to move on to scheduling instead of just closing.
     */
    public void done(View v) {
        finish();
    }
}
