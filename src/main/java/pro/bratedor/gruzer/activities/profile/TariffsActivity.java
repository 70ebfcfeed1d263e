/*
 * Displays the tariffs page from GApp.cnt().getRulesUC().getTariffsPageUrl() in a WebView with
 * JavaScript enabled. A nested WebViewClient turns a progress frame on as each page starts loading
 * and off once it finishes.
 */
package pro.bratedor.gruzer.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.uitools.progress_frame.ProgressFrame;

public class TariffsActivity extends ToolBarActivity {

    private WebView webView;
    private ProgressFrame progressFrame;

    /**
     * Starts this screen from any Context with a plain explicit Intent carrying no extras.
     */
    public static void startActivity(Context src) {
        Intent i = new Intent(src, TariffsActivity.class);
        src.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_tariffs_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = (WebView) findViewById(R.id.web_view);
        progressFrame = (ProgressFrame) findViewById(R.id.progress_frame);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        // The client is set before loadUrl, so the first page's start and finish events already
        // reach it.
        webView.loadUrl(GApp.cnt().getRulesUC().getTariffsPageUrl());
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressFrame.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // GONE rather than INVISIBLE, so the hidden frame takes no layout space over the page.
            progressFrame.setVisibility(View.GONE);
        }
    }
}
