/*
 * Shows a help web page inside a screen view. A loading overlay covers the view while the page
 * loads, and an error panel with a retry button replaces the page when the main document fails.
 * onCreateView inflates the layout, configures the WebView through webSettings, wipes any stored
 * WebView state and starts the load; the WebViewClient then decides which of page, overlay and
 * error panel is visible. The return button and the back and up keys all go through onBack.
 * onDestroy stops and destroys the WebView, so no WebView call may follow it.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsSampleMessages;

public class HelpScreenView extends BaseScreenView {
    private static final String TAG = "HelpScreenView";

    WebView wbUserHelp;
    ImageButton btnReturn;
    private Context mContext;
    FrameLayout flHelpLoading;

    private Button help_btn_refresh;
    private LinearLayout help_load_url_error;

    public HelpScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * Delegates to the two-argument constructor with null attributes; mContext ends up holding the
     * same context either way.
     */
    public HelpScreenView(Context context) {
        this(context, null);
        this.mContext = context;
    }

    @Override
    public void onCreateView(Context context) {
        View.inflate(context, R.layout.screen_help_view, this);

        wbUserHelp = (WebView) findViewById(R.id.wb_user_help);
        flHelpLoading = (FrameLayout) findViewById(R.id.fl_help_loading);

        help_load_url_error = (LinearLayout) findViewById(R.id.help_load_url_error);
        // The error panel starts hidden, so only the loading overlay shows until the first load
        // reports back.
        help_load_url_error.setVisibility(View.GONE);
        help_btn_refresh = (Button) findViewById(R.id.help_btn_refresh);
        help_btn_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restores the loading state before reloading, so the WebViewClient
                // callbacks below again decide what ends up visible.
                help_load_url_error.setVisibility(View.GONE);
                flHelpLoading.setVisibility(View.VISIBLE);
                wbUserHelp.reload();
            }
        });

        flHelpLoading.setVisibility(View.VISIBLE);
        webSettings();
        // Form data, history, cache (true also drops disk files), find matches and SSL decisions
        // are all cleared, so each creation of this screen starts with no state left by an earlier
        // visit.
        wbUserHelp.clearFormData();
        wbUserHelp.clearHistory();
        wbUserHelp.clearCache(true);
        wbUserHelp.clearMatches();
        wbUserHelp.clearSslPreferences();
        wbUserHelp.loadUrl("http://mp.weixin.qq.com/s/uTQoBuEKlWHY0tqyi1cyXA");
        wbUserHelp.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished load, including one started by the retry button, reveals the page and
                // removes the overlay.
                wbUserHelp.setVisibility(View.VISIBLE);
                flHelpLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored; only a failed
                // main document swaps the page for the error panel.
                if (!request.isForMainFrame()) {
                    return;
                }
                wbUserHelp.setVisibility(View.GONE);
                flHelpLoading.setVisibility(View.GONE);
                // The failed load's history and form data are cleared so nothing from it stays in
                // the WebView.
                wbUserHelp.clearHistory();
                wbUserHelp.clearFormData();
                help_load_url_error.setVisibility(View.VISIBLE);
            }
        });

        btnReturn = (ImageButton) findViewById(R.id.return_button);
        btnReturn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The on-screen return button takes the same path as the back key.
                onBack();
            }
        });

        AILog.d(TAG, "onCreateView");
    }

    private void webSettings() {
        WebSettings webSettings = wbUserHelp.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // 使得WebView支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //设置是否支持由SiteProperties window标记支持的缩放
        webSettings.setUseWideViewPort(true);
        //设置是否支持使用屏幕控件或手势进行缩放
        webSettings.setBuiltInZoomControls(true);
        //设置自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置是否使用概述模式加载页面
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setAppCacheEnabled(true);
        // App cache is capped at 1024 * 1024 * 20 = 20,971,520 bytes; LOAD_DEFAULT uses cached
        // content while it is valid and the network otherwise.
        webSettings.setAppCacheMaxSize(1024L * 1024 * 20);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Database storage goes into the app-private "database" directory of the application
        // instance, not of this view's context.
        webSettings.setDatabasePath(LauncherApplication.getInstance().getDir("database", Context.MODE_PRIVATE).getPath());
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    @Override
    public void onStart(Bundle param) {
        AILog.d(TAG, "onStart");
    }

    @Override
    public void onResume(Bundle param) {
        AILog.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        AILog.d(TAG, "onPause");
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");
        // No state is handed back for a later restart.
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        // Loading is stopped before destroy, so no load is still running when the WebView is torn
        // down.
        wbUserHelp.stopLoading();
        wbUserHelp.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d(TAG, "onKeyDown(), keyCode:" + keyCode + ", deviceId:" + event.getDeviceId() + ", source:" + event.getSource());
        // super runs first for its own effects and its result is returned unchanged; the back and
        // up handling below does not change what the caller sees.
        boolean handled = super.onKeyDown(keyCode, event);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            onBack();
            break;
        // The up key is treated the same as back.
        case KeyEvent.KEYCODE_DPAD_UP:
            AILog.d(TAG, "UP, back");
            onBack();
            break;
        default:
            break;
        }
        return handled;
    }

    private void onBack() {
        // Leaving the screen is done by sending two messages through SdsSampleMessages, the
        // default result first and then the common task list.
        SdsSampleMessages.sendDefaultResult();

        SdsSampleMessages.sendCommonTaskList();
    }
}
