/*
 * Hosts the web app in a Capacitor bridge activity, registers the two native plugins and lets the
 * page decide first what the back gesture does. The back callback runs window.SyverexBack in the
 * WebView. A result of "handled" stops there. A result of "exit", or an empty WebView history,
 * leaves the app. Any other result steps back in the WebView history, including a missing function
 * or a thrown error, both of which return 'none'.
 */
package com.syverex.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private final OnBackPressedCallback back = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            WebView web = getBridge() != null ? getBridge().getWebView() : null;
            if (web == null) {
                leave();
                return;
            }
            String script = "(function(){try{return window.SyverexBack?String(window.SyverexBack()):'none'}catch(e){return 'none'}})()";
            web.evaluateJavascript(script, result -> {
                // evaluateJavascript hands the value back JSON-encoded, so a returned "exit"
                // arrives with its quotes and matches only once they are stripped.
                String r = result == null ? "" : result.replace("\"", "");
                if ("handled".equals(r)) return;
                if ("exit".equals(r) || !web.canGoBack()) {
                    leave();
                } else {
                    web.goBack();
                }
            });
        }
    };

    private void leave() {
        // Disabled first so the dispatcher skips this callback and runs the default back action
        // instead of calling it again in a loop; re-enabled so the next press reaches the page.
        back.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        back.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(SyverexPhonePlugin.class);
        registerPlugin(SyverexUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, back);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }
    }

    // while the app is in the background keep the last screen out of the recents
    // preview.
    @Override
    public void onPause() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
