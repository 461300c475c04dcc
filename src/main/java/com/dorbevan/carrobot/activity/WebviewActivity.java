/*
 * Shows a web page in R.id.web_agreement. The URL comes from the "extra_url" intent extra, with a
 * built-in page as the fallback, and a close button finishes the activity. initWebView configures
 * the view, installs a client that keeps link navigation inside it, and posts the load. onDestroy
 * tears the view down and sets result code 20.
 */
package com.dorbevan.carrobot.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dorbevan.carrobot.R;

public class WebviewActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    private ImageButton closeButton;
    private String url = "http://mp.weixin.qq.com/s/W3tXQ5qcL-hdf1i713P2cA";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Intent in = getIntent();
        if (in != null) {
            // keep the default page when no url is passed
            String extraUrl = in.getStringExtra("extra_url");
            if (extraUrl != null) {
                url = extraUrl;
            }
        }
        initWebView();

    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.web_agreement);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the page, while file access, zoom and wide
        // viewport are off. Overview mode is on.
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded into this same view instead of being handed to another app.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }


        });
        closeButton = (ImageButton) findViewById(R.id.id_ib_webview_close);
        closeButton.setOnClickListener(this);
        loadUrl();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        // Result code 20 is what the caller receives when the activity finishes.
        setResult(20);
    }

    private void loadUrl() {
        // The load is posted to the view's message queue, so it starts after onCreate has returned
        // rather than during layout setup.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only the close button is handled; other clicks are ignored.
        switch (v.getId()) {
            case R.id.id_ib_webview_close:
                finish();
                break;
            default:
                break;
        }
    }
}
