/*
 * Robolectric tests of the SyverexPhone plugin through the page bridge: status, setKey, getKey and
 * clear of a sign-in key, unlock by fingerprint or screen lock, and the lock after time away. Each
 * case resets the plugin's static openKey and unlocked fields with newProcess, then builds a fresh
 * Page. Calling newProcess again midway acts as an app restart, while the stored key and the
 * in-memory keystore entry remain. phone returns the data or error of the last answer, and code
 * reads the error code, which is "" on success.
 */
package com.syverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyverexPhonePluginTest {

    /**
     * It has 28 characters, inside the 20 to 200 that setKey accepts, as the INVALID cases show.
     */
    private static final String KEY = "0123456789abcdefghij-sign-in";
    private Page page;

    @Before
    public void start() {
        newProcess();
        page = new Page();
    }

    /** What a new run of the app's process holds in memory: no key, not unlocked. */
    private static void newProcess() {
        // These statics live for the whole JVM, so without the reset a key opened in one test
        // would still be open in the next.
        ReflectionHelpers.setStaticField(SyverexPhonePlugin.class, "openKey", null);
        ReflectionHelpers.setStaticField(SyverexPhonePlugin.class, "unlocked", false);
    }

    private JSONObject phone(String method, String options) throws Exception {
        return page.ask("SyverexPhone", method, options);
    }

    private JSONObject setKey(String key) throws Exception {
        return phone("setKey", "{\"key\":\"" + key + "\"}");
    }

    private void screenLock() {
        // Makes the keyguard report a screen lock. Without one, status counts as unlocked and
        // unlock needs no prompt.
        shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private String code(JSONObject answer) {
        return answer.optString("code");
    }

    @Test
    public void statusTellsTheLockTheKeyAndThePhone() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        // "Acme Phone " plus 60 x's is 71 characters, and device is expected cut to its first 60.
        ShadowBuild.setModel("Phone " + "x".repeat(60));
        JSONObject open = phone("status", "{}");
        assertTrue(open.getBoolean("available"));
        assertFalse(open.getBoolean("secure"));
        assertFalse(open.getBoolean("hasKey"));
        assertTrue(open.getBoolean("unlocked"));
        assertEquals(("Acme Phone " + "x".repeat(60)).substring(0, 60), open.getString("device"));
        // This holds only while Robolectric runs at SDK 35.
        assertEquals(35, open.getInt("sdk"));

        screenLock();
        JSONObject locked = phone("status", "{}");
        assertTrue(locked.getBoolean("secure"));
        // With a screen lock and no key yet, unlocked is false. Setting a key then opens it in
        // this run.
        assertFalse(locked.getBoolean("unlocked"));
        setKey(KEY);
        JSONObject withKey = phone("status", "{}");
        assertTrue(withKey.getBoolean("hasKey"));
        assertTrue(withKey.getBoolean("unlocked"));
    }

    @Test
    public void setKeyKeepsTheKeyEncryptedAndGetKeyGivesItBack() throws Exception {
        assertEquals("", code(setKey(KEY)));
        assertEquals(KEY, phone("getKey", "{}").getString("key"));
        // The key sits under "renew" in the "syverex_signin" preferences, and the check shows it
        // is not kept as the plain text.
        String stored = page.activity.getSharedPreferences("syverex_signin", 0).getString("renew", null);
        assertNotEquals(KEY, stored);
        newProcess();
        assertEquals(KEY, phone("getKey", "{}").getString("key"));
        String longest = "k".repeat(200);
        assertEquals("", code(setKey(longest)));
        newProcess();
        assertEquals(longest, phone("getKey", "{}").getString("key"));

        // 19 and 201 characters fall just outside 20 to 200, and a missing key is INVALID too.
        assertEquals("INVALID", code(setKey("k".repeat(19))));
        assertEquals("INVALID", code(setKey("k".repeat(201))));
        assertEquals("INVALID", code(phone("setKey", "{}")));
    }

    @Test
    public void getKeyIsLockedOnANewRunWithAScreenLock() throws Exception {
        screenLock();
        setKey(KEY);
        newProcess();
        assertEquals("LOCKED", code(phone("getKey", "{}")));
    }

    @Test
    public void unlockWithoutAScreenLockOpensAtOnce() throws Exception {
        setKey(KEY);
        newProcess();
        JSONObject opened = phone("unlock", "{}");
        assertTrue(opened.getBoolean("ok"));
        assertTrue(opened.getBoolean("hasKey"));
    }

    @Test
    public void unlockAsksForTheFingerprintOrTheScreenLock() throws Exception {
        screenLock();
        setKey(KEY);
        newProcess();

        // No answer comes until the biometric session ends, so the list is empty and the result
        // arrives on the next answers().
        assertTrue(page.call("SyverexPhone", "unlock", "{}").isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject opened = Page.data(page.answers().get(0));
        assertTrue(opened.getBoolean("ok"));
        assertTrue(opened.getBoolean("hasKey"));
        assertEquals(KEY, phone("getKey", "{}").getString("key"));

        page.call("SyverexPhone", "unlock", "{}");
        // A user cancel ends as CANCELLED without the screen-lock fallback that phoneLock's
        // lockout takes.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        assertEquals("CANCELLED", code(Page.data(page.answers().get(0))));

        JSONObject byPin = phoneLock(Activity.RESULT_OK);
        assertTrue(byPin.getBoolean("ok"));
        assertTrue(byPin.getBoolean("hasKey"));
        assertEquals("CANCELLED", code(phoneLock(Activity.RESULT_CANCELED)));
    }

    @Test
    public void unlockDropsTheSignInWhenTheKeystoreKeyIsGone() throws Exception {
        screenLock();
        setKey(KEY);
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        // Removing the alias leaves a stored key that the new run cannot open, so unlock reports
        // invalidated and drops the sign-in.
        keystore.deleteEntry("syverex_signin_v1");
        newProcess();

        page.call("SyverexPhone", "unlock", "{}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject answer = Page.data(page.answers().get(0));
        assertTrue(answer.getBoolean("invalidated"));
        assertFalse(answer.getBoolean("hasKey"));
        assertFalse(phone("status", "{}").getBoolean("hasKey"));
    }

    @Test
    public void clearDropsTheKey() throws Exception {
        setKey(KEY);
        phone("clear", "{}");
        assertFalse(phone("status", "{}").getBoolean("hasKey"));
        assertTrue(phone("getKey", "{}").isNull("key"));
    }

    /** Stops the app, lets time pass and starts it again; returns the lock events the page got. */
    private List<String> away(Duration time) {
        // Lifecycle calls go in Android's order, and the clock moves while the app is stopped, so
        // the plugin sees the time away.
        page.controller.pause().stop();
        ShadowSystemClock.advanceBy(time);
        page.controller.restart().resume();
        List<String> events = page.answers();
        // Lock events come back on the addListener call's callback, whose script names that
        // method, so every other script is dropped.
        events.removeIf(script -> !script.contains("\"methodName\":\"addListener\""));
        return events;
    }

    @Test
    public void theAppLocksAfterMoreThanFiveMinutesAway() throws Exception {
        screenLock();
        setKey(KEY);
        page.call("SyverexPhone", "addListener", "{\"eventName\":\"lock\"}");
        // Exactly five minutes does not lock, but 5 minutes plus 1 ms gives one event and then
        // LOCKED, so the limit is strict.
        assertTrue(away(Duration.ofMinutes(5)).isEmpty());
        assertEquals(KEY, phone("getKey", "{}").getString("key"));

        assertEquals(1, away(Duration.ofMinutes(5).plusMillis(1)).size());
        assertEquals("LOCKED", code(phone("getKey", "{}")));
    }

    @Test
    public void withoutAScreenLockTheAppNeverLocks() throws Exception {
        setKey(KEY);
        page.call("SyverexPhone", "addListener", "{\"eventName\":\"lock\"}");
        // Six minutes, past the limit, still sends no event when there is no screen lock.
        assertTrue(away(Duration.ofMinutes(6)).isEmpty());
        assertEquals(KEY, phone("getKey", "{}").getString("key"));
    }

    /** A fingerprint error that leads to the screen lock, whose screen answers with the result. */
    private JSONObject phoneLock(int result) throws Exception {
        // The earlier unlock in the same test opened the key, so the reset makes unlock prompt
        // again.
        newProcess();
        page.call("SyverexPhone", "unlock", "{}");
        // Lockout brings no answer. The plugin starts an activity for a result instead, and the
        // result fed back decides between ok and CANCELLED.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "too many");
        assertTrue(page.answers().isEmpty());
        Intent confirm = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(confirm, result, null);
        return Page.data(page.answers().get(0));
    }
}
