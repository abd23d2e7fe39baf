// Stand-in for the Android device: Robolectric hosts the app with what a device has in place (a WebView
// package, the "AndroidKeyStore" provider). Its own run is the README's start command.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.norranix.mobile.MainActivity;
import com.sun.net.httpserver.HttpsServer;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private static int calls;

    public static MainActivity start() {
        Security.addProvider(new AndroidKeyStoreProvider());
        // A fixed WebView package, where a device reports whichever WebView it has installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void stop() {
        Security.removeProvider("AndroidKeyStore");
    }

    // Posts a plugin call as a page does and returns the bridge's answer to the page.
    public static JSONObject call(MainActivity app, String plugin, String method, String options) throws Exception {
        WebView webView = app.getBridge().getWebView();
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString());
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is read, so an answer followed by another script
            // before this poll is missed. A page, by contrast, gets every fromNative call.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(answer.getString("callbackId"))) return answer;
            }
        }
        throw new AssertionError(plugin + "." + method + " did not answer");
    }

    @Test
    public void run() throws Exception {
        HttpsServer server = CompanyServer.start(CompanyServer::health);
        try {
            MainActivity app = start();
            System.out.println("MainActivity shows " + app.getBridge().getWebView().getUrl());
            System.out.println("CompanyConnection.check() answers " + call(app, "CompanyConnection", "check", "{}"));
        } finally {
            server.stop(0);
            stop();
        }
    }
}
