package com.syverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndTheServerFromTheSettings() {
        Page page = new Page();
        assertEquals(MainActivity.class.getName(), page.activity.getPackageManager()
                .getLaunchIntentForPackage("com.syverex.app").getComponent().getClassName());
        Bridge bridge = page.activity.getBridge();
        assertNotNull(bridge.getPlugin("SyverexPhone"));
        assertNotNull(bridge.getPlugin("SyverexUpdate"));
        assertEquals("https://localhost", bridge.getServerUrl());
    }

    /** Presses back and gives the page's answer to window.SyverexBack(), JSON-encoded. */
    private static void back(Page page, String answer) {
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // Answers are JSON strings, hence the quoted values. The reply goes to the callback of the
        // last script the WebView evaluated, which the back press must have sent.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test
    public void backAsksThePageThenStaysGoesBackOrLeaves() {
        Page page = new Page();
        ShadowWebView web = shadowOf(page.web);
        web.setCanGoBack(true);
        // With "handled" the WebView history is not touched, while "none" and a null answer each
        // go back one page, giving two goBack calls.
        back(page, "\"handled\"");
        assertEquals(0, web.getGoBackInvocations());
        back(page, "\"none\"");
        back(page, null);
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        // "exit" finishes the activity even though history remains.
        back(page, "\"exit\"");
        assertTrue(page.activity.isFinishing());

        // With no history, "none" leaves the app instead of going back.
        Page noHistory = new Page();
        shadowOf(noHistory.web).setCanGoBack(false);
        back(noHistory, "\"none\"");
        assertEquals(0, shadowOf(noHistory.web).getGoBackInvocations());
        assertTrue(noHistory.activity.isFinishing());
    }

    @Test
    public void belowApi33TheScreenIsSecureOnlyWhilePaused() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field changed by reflection, so finally puts it back for the
        // tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            Page page = new Page();
            page.controller.pause();
            assertTrue(secure(page));
            page.controller.resume();
            assertFalse(secure(page));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static boolean secure(Page page) {
        return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
