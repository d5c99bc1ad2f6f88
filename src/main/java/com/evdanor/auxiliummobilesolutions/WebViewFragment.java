package com.evdanor.auxiliummobilesolutions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The web app from the server setting ("api_base"), or a url a push alert left ("tmpUrl" with
 * "refreshWebview"). The page can ask for speech recognition through the "Android" interface;
 * MainActivity hands the text back to the page's handleSpeechResult.
 */
public class WebViewFragment extends Fragment {
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_view_fragment, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PageBridge(), "Android");

        String base = prefs().getString("api_base", LoginActivity.DEFAULT_BASE);
        webView.loadUrl(base.contains("://") ? base : "https://" + base);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = prefs();
        // A pushed url is loaded once.
        if (prefs.getBoolean("refreshWebview", false)) {
            String url = prefs.getString("tmpUrl", "");
            prefs.edit().putBoolean("refreshWebview", false).apply();
            if (!url.isEmpty()) {
                webView.loadUrl(url);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /** Goes back inside the page; false when it has nowhere to go back to. */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences("AMS", Context.MODE_PRIVATE);
    }

    /** What the page may call. */
    private class PageBridge {
        @JavascriptInterface
        public void startSpeechRecognition() {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.runOnUiThread(activity::startSpeechRecognition);
            }
        }
    }
}
