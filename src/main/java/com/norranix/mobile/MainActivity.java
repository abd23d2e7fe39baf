/*
 * Starts the Capacitor bridge with the app's three plugins, injects a bundled script into pages
 * served from the company host, and routes the system back action through the page before falling
 * back to the offline local page.
 */
package com.norranix.mobile;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that picks them
        // up.
        registerPlugin(LocalDocumentsPlugin.class);
        registerPlugin(CompanyConnectionPlugin.class);
        registerPlugin(CloudCredentialsPlugin.class);
        super.onCreate(savedInstanceState);

        try (InputStream stream = getAssets().open("remote-export-bridge.js")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) bytes.write(buffer, 0, read);
            String script = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            WebView webView = getBridge().getWebView();
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Runs the script at the start of every document whose origin matches the company
                // host, before that page's own scripts.
                WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        script,
                        Collections.singleton("https://norranix-office.example")
                );
            } else {
                // Fallback: inject the script after each page load on the company host.
                getBridge().addWebViewListener(new WebViewListener() {
                    @Override
                    public void onPageLoaded(WebView view) {
                        Uri url = Uri.parse(view.getUrl());
                        // Same origin check as the document-start path, but here the script runs
                        // only once the page has loaded.
                        if ("https".equals(url.getScheme()) &&
                                "norranix-office.example".equals(url.getHost())) {
                            view.evaluateJavascript(script, null);
                        }
                    }
                });
            }
        } catch (Exception error) {
            // A missing asset or an injection error is only logged; the app still starts without
            // the script.
            Log.e("Norranix", "Could not prepare online export", error);
        }

        // Registered enabled, so back presses reach this handler instead of closing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                webView.evaluateJavascript(
                        "Boolean(window.norranixHandleNativeBack && window.norranixHandleNativeBack())",
                        value -> {
                            // The page returns true when it handled back itself; any other answer,
                            // including a missing handler, sends the WebView to the offline local
                            // page.
                            if (!"true".equals(value)) {
                                webView.loadUrl("https://localhost/?offline=1");
                            }
                        }
                );
            }
        });
    }
}
