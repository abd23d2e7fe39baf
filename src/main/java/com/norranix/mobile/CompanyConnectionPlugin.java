/*
 * Reports whether the company server answers its health endpoint with ok set to true, as a single
 * reachable flag for the web layer.
 */
package com.norranix.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

@CapacitorPlugin(name = "CompanyConnection")
public class CompanyConnectionPlugin extends Plugin {
    private static final String HEALTH_URL = "https://norranix-office.example/api/health";

    @PluginMethod
    public void check(PluginCall call) {
        // The request runs on its own thread because Android does not allow network access on the
        // main thread; the call resolves from that thread.
        new Thread(() -> {
            boolean reachable = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(HEALTH_URL).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(3000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream())
                    )) {
                        // Only the first line of the body is parsed; reachable is true only for a
                        // 200 reply whose JSON has ok set to true.
                        reachable = new JSONObject(reader.readLine()).optBoolean("ok", false);
                    }
                }
            } catch (Exception ignored) {
                // Timeouts, bad JSON and connection errors all count as unreachable, so the call
                // resolves with false and never rejects.
                reachable = false;
            } finally {
                if (connection != null) connection.disconnect();
            }

            JSObject result = new JSObject();
            result.put("reachable", reachable);
            call.resolve(result);
        }).start();
    }
}
