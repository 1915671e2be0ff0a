package com.syverex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.syverex.app.stubs.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's web page, for the start and the tests: MainActivity started as Android starts it, and
 * plugin calls posted to the bridge's "androidBridge" interface as Capacitor's page script posts them.
 */
class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    private int callbacks;
    private String seen;

    Page() {
        AndroidKeyStoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    /** Posts one call and returns what the page gets back, as the scripts the bridge runs. */
    List<String> call(String plugin, String method, String options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbacks))
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return answers();
    }

    /** The data of the one answer that a call gets, or its error. */
    JSONObject ask(String plugin, String method, String options) throws Exception {
        List<String> answers = call(plugin, method, options);
        return data(answers.get(answers.size() - 1));
    }

    static JSONObject data(String script) throws Exception {
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        if (!answer.getBoolean("success")) return answer.getJSONObject("error");
        return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }

    /** Lets the plugin thread and the main thread run, and collects each script sent to the page. */
    List<String> answers() {
        List<String> out = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
        while (!ShadowLooper.shadowMainLooper().isIdle()) {
            ShadowLooper.runMainLooperOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != seen) out.add(seen = js);
        }
        return out;
    }
}
