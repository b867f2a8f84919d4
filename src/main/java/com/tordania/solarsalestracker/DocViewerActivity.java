package com.tordania.solarsalestracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the URL from the "url" extra in a WebView. backToContacts only finishes this screen.
 */
public class DocViewerActivity extends AppCompatActivity {

    // the user's id and key go with every page of the viewer, as in the lead images view
    private final Map<String, String> headers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_viewer);

        Intent intent = getIntent();
        // Both values come from string extras, not from prefs. A missing extra puts null into the
        // map.
        headers.put("UserID", intent.getStringExtra("user_id"));
        headers.put("APIKey", intent.getStringExtra("api_token"));

        WebView docViewerWebView = (WebView) findViewById(R.id.docViewerWebView);
        // links are followed inside this WebView, with the same headers
        docViewerWebView.setWebViewClient(new docViewerWebViewClient());
        docViewerWebView.loadUrl(intent.getStringExtra("url"), headers);
    }

    private class docViewerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url, headers);
            // Returning true after loading the URL with the headers keeps the WebView from loading
            // it again without them.
            return true;
        }
    }

    public void backToContacts(View v){
        finish();
    }
}
