/*
 * Robolectric tests that drive MainActivity as its page would. Each test gets a fresh activity
 * from Device.start, with the keystore provider installed, and Device.stop removes that provider
 * afterwards. Plugin methods go through Device.call, which posts a bridge message and returns the
 * answer the page would get, with its success and data fields. The tests cover the start page,
 * back handling, export-script injection, document saving, the health check against CompanyServer
 * and the encrypted credential store.
 */
package com.norranix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.call;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.CompanyServer;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity app;
    private WebView webView;

    @Before
    public void start() {
        app = Device.start();
        webView = app.getBridge().getWebView();
    }

    @After
    public void stop() {
        // Removing the provider matters because Security.addProvider ignores a provider whose name
        // is already installed.
        Device.stop();
    }

    /**
     * Reads a packaged asset as UTF-8 text so the bundled page's source can be searched.
     */
    private String asset(String name) throws Exception {
        try (InputStream stream = app.getAssets().open(name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startShowsTheBundledPageWithThePlugins() throws Exception {
        assertEquals("https://localhost", webView.getUrl());
        assertTrue(asset("public/index.html").contains("Capacitor.Plugins.CompanyConnection.check()"));
        for (String plugin : new String[] {"LocalDocuments", "CompanyConnection", "CloudCredentials"}) {
            assertTrue(plugin, app.getBridge().getPlugin(plugin) != null);
        }
    }

    @Test
    public void backKeepsThePageOnlyWhenItsHandlerAnswersTrue() {
        ShadowWebView shadow = shadowOf(webView);
        // Each round loads the company page, presses back, then feeds the page handler's answer
        // into the captured callback. Only the string true keeps the company page, while false and
        // null must send the WebView to the offline start page.
        for (String answer : new String[] {"true", "false", "null"}) {
            webView.loadUrl("https://norranix-office.example/");
            app.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(shadow.getLastEvaluatedJavascript().contains("window.norranixHandleNativeBack()"));
            shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals(answer, answer.equals("true") ? "https://norranix-office.example/" : "https://localhost/?offline=1", webView.getUrl());
        }
    }

    @Test
    public void exportScriptRunsAfterLoadsOnTheCompanyHostOnly() throws Exception {
        // The listener list is reached by reflection, with setAccessible, so each listener's
        // onPageLoaded can be fired by hand.
        Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
        listeners.setAccessible(true);
        for (String url : new String[] {"https://norranix-office.example/docs", "http://norranix-office.example/", "https://localhost/"}) {
            // A marker script is evaluated first, so the last evaluated script is only the export
            // script if a listener injected it this round; without the marker, an earlier round's
            // injection would still be seen.
            webView.evaluateJavascript("before", null);
            webView.loadUrl(url);
            // As BridgeWebViewClient.onPageFinished does, were Robolectric's WebView progress 100.
            for (Object listener : (List<?>) listeners.invoke(app.getBridge())) ((WebViewListener) listener).onPageLoaded(webView);
            // Only the HTTPS company URL expects the script; plain HTTP and the bundled page must
            // not get it.
            assertEquals(url, url.startsWith("https:") && !url.contains("localhost"), shadowOf(webView).getLastEvaluatedJavascript().contains("norranixExportDocument"));
        }
    }

    @Test
    public void saveWritesTheDecodedDocumentAndRejectsBadNames() throws Exception {
        // The value 255 checks that a byte above 127 survives the Base64 round trip.
        byte[] document = {1, 2, 3, (byte) 255};
        // NO_WRAP keeps out the trailing newline that DEFAULT adds, which would break the
        // single-quoted string spliced into the options.
        String data = Base64.encodeToString(document, Base64.NO_WRAP);
        JSONObject saved = call(app, "LocalDocuments", "save", "{name: 'report.pdf', data: '" + data + "'}");
        assertTrue(saved.getBoolean("success"));
        assertArrayEquals(document, Files.readAllBytes(Paths.get(saved.getJSONObject("data").getString("path"))));
        // The four cases are empty name, missing name, a name with a slash, and missing data; the
        // options serve as the failure message.
        for (String options : new String[] {"{name: '', data: 'AQ=='}", "{data: 'AQ=='}", "{name: '../x', data: 'AQ=='}", "{name: 'x'}"}) {
            assertFalse(options, call(app, "LocalDocuments", "save", options).getBoolean("success"));
        }
    }

    /**
     * Starts CompanyServer with the given handler, or nothing when it is null so no one listens,
     * and returns the check's reachable flag. The call itself must succeed even when unreachable,
     * and the server is stopped in finally so port 443 is free again.
     */
    private boolean reachable(HttpHandler health) throws Exception {
        HttpsServer server = health == null ? null : CompanyServer.start(health);
        try {
            JSONObject answer = call(app, "CompanyConnection", "check", "{}");
            assertTrue(answer.getBoolean("success"));
            return answer.getJSONObject("data").getBoolean("reachable");
        } finally {
            if (server != null) server.stop(0);
        }
    }

    @Test
    public void checkIsReachableOnlyWhenTheServerAnswersOk() throws Exception {
        // Only a 200 whose body is JSON with ok true counts. An error status, text ahead of the
        // JSON, ok false, or no server at all must each give reachable false.
        assertTrue(reachable(CompanyServer::health));
        assertFalse(reachable(null));
        assertFalse(reachable(exchange -> CompanyServer.answer(exchange, 503, "{\"ok\":true}")));
        assertFalse(reachable(exchange -> CompanyServer.answer(exchange, 200, "ok\n{\"ok\":true}")));
        assertFalse(reachable(exchange -> CompanyServer.answer(exchange, 200, "{\"ok\":false}")));
    }

    private JSONObject credentials(String method, String token) throws Exception {
        // Load and clear take no token, so a null token sends empty options.
        return call(app, "CloudCredentials", method, token == null ? "{}" : "{token: '" + token + "'}");
    }

    @Test
    public void credentialsAreKeptEncryptedForTheBundledPageOnly() throws Exception {
        // The credential store answers only the bundled page, so the WebView is put there first;
        // the final check shows load refused on the company host.
        webView.loadUrl("https://localhost/");
        // A 43-character token using letters, digits, underscore and hyphen. The rejected tokens
        // below test one too short (39), one too long (257) and one with a disallowed character.
        String token = "a".repeat(39) + "_-Z9";
        assertTrue(credentials("save", token).getBoolean("success"));
        assertEquals(token, credentials("load", null).getJSONObject("data").getString("token"));
        for (String bad : new String[] {"a".repeat(39), "a".repeat(257), "a".repeat(40) + "!"}) {
            assertFalse(bad, credentials("save", bad).getBoolean("success"));
        }

        // Replacing the stored value with bytes that cannot be decrypted must make load fail. The
        // next load is expected to report no token rather than fail again.
        app.getSharedPreferences("norranix-cloud-credentials", Context.MODE_PRIVATE).edit().putString("token", "AAAAAAAA").commit();
        assertFalse(credentials("load", null).getBoolean("success"));
        assertTrue(credentials("load", null).getJSONObject("data").isNull("token"));

        assertTrue(credentials("save", token).getBoolean("success"));
        assertTrue(credentials("clear", null).getBoolean("success"));
        assertTrue(credentials("load", null).getJSONObject("data").isNull("token"));

        webView.loadUrl("https://norranix-office.example/");
        assertFalse(credentials("load", null).getBoolean("success"));
    }
}
