/*
 * Shows a lead's document list inside an embedded web view. On creation it builds a page address
 * from the lead id in the launching intent, the stored user id and the API token, and loads it
 * with JavaScript on. Tapped links stay in the same view, and the back button only closes the
 * screen.
 */
package com.tordania.solarsalestracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AddDocumentActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_document);

        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Intent intent = getIntent();

        try {
            // A missing token becomes an empty string and a missing user id becomes 0, so an
            // address is still built. The UTF-8 conversion needs the surrounding try. Any failure
            // is only printed, and the view is then never loaded.
            byte[] data = prefs.getString("api_token", "").getBytes("UTF-8");
            // URL-safe variant of the Base64 token so it can be used as a path segment
            String base64Token = Base64.encodeToString(data, Base64.DEFAULT).replace("+", "-").replace("/", "_");
            String url = "https://app.lead-portal.example/leads/app_document_list/" + intent.getStringExtra("lead_id") + "/" + String.valueOf( prefs.getInt("user_id", 0)) + "/" + base64Token;

            WebView docWebView = (WebView) findViewById(R.id.docWebView);
            // Without this client, tapped links would go to an outside browser; the nested class
            // below reloads them in this view instead.
            docWebView.setWebViewClient(new docWebViewClient());
            docWebView.getSettings().setJavaScriptEnabled(true);
            docWebView.loadUrl(url);
        } catch(Exception e){
            e.printStackTrace();
        }

    }
    private class docWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }

    public void backToContacts(View v){
        finish();
    }
}
