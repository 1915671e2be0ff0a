package com.syverex.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

// keeps one sign-in key on this phone, encrypted with an Android keystore key that
// needs the fingerprint or the screen lock to open.
@CapacitorPlugin(name = "SyverexPhone")
public class SyverexPhonePlugin extends Plugin {

    private static final String PREFS = "syverex_signin";
    private static final String PREF_KEY = "renew";
    private static final String PREF_OPEN = "open";
    private static final String ALIAS = "syverex_signin_v1";
    private static final String ALIAS_OPEN = "syverex_signin_open_v1";
    private static final String OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    // how long the app may stay in the background before the lock turns on again
    private static final long LOCK_AFTER_MS = 5 * 60 * 1000L;
    // a screen lock that was just entered opens the key for this long
    private static final int AUTH_SECONDS = 30;

    // present for this run of the process only
    private static String openKey;
    /**
     * This is static like openKey, so it outlives a new plugin instance in the same process. It is
     * set to false only in handleOnStart.
     */
    private static boolean unlocked;
    /**
     * A value of 0 means no stop has been seen; handleOnStart skips the lock check then.
     */
    private long stoppedAt = 0;

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("available", true);
        r.put("secure", isDeviceSecure());
        r.put("hasKey", hasKey());
        // Without a screen lock there is nothing to prove, so the app always counts as unlocked.
        r.put("unlocked", unlocked || !isDeviceSecure());
        r.put("device", deviceLabel());
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    // asks for the fingerprint or the phone's screen lock, then opens the stored key.
    // Without a screen lock there is nothing to ask.
    @PluginMethod
    public void unlock(PluginCall call) {
        // canAskPin is false because, with no screen lock, a confirmation screen could not be
        // shown.
        if (!isDeviceSecure()) { afterProof(call, false); return; }
        String title = call.getString("title", "Syverex");
        String sub = call.getString("subtitle", "Unlock to see your vehicles");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The biometric prompt is built and shown on the UI thread.
            getActivity().runOnUiThread(() -> {
                try { prompt(call, title, sub); } catch (Exception e) {
                    // the biometric prompt could not be shown: ask for the screen
                    // lock instead
                    try { askPhoneLock(call, title, sub); }
                    catch (Exception e2) { call.reject("Could not ask for the fingerprint or the PIN", "FAILED", e2); }
                }
            });
        } else {
            // older phones never get offered the fingerprint in the first place
            try { askPhoneLock(call, title, sub); }
            catch (Exception e) { call.reject("Could not ask for the PIN", "FAILED", e); }
        }
    }

    @PluginMethod
    public void getKey(PluginCall call) {
        // Without a screen lock the app counts as unlocked, as in status.
        if (!unlocked && isDeviceSecure()) { call.reject("Locked", "LOCKED"); return; }
        // This covers a case that is unlocked but has nothing in memory, which happens on a new start
        // without a screen lock, or after clear or an invalidated key. With nothing stored, the
        // answer is a null key; a failed read answers LOCKED.
        if (openKey == null && hasKey()) {
            try { openKey = decrypt(); } catch (Exception e) { call.reject("Locked", "LOCKED"); return; }
        }
        JSObject r = new JSObject();
        r.put("key", openKey);
        call.resolve(r);
    }

    @PluginMethod
    public void setKey(PluginCall call) {
        String key = call.getString("key");
        // Only keys from 20 to 200 characters are accepted.
        if (key == null || key.length() < 20 || key.length() > 200) {
            call.reject("Invalid key", "INVALID"); return;
        }
        try {
            // a phone with a screen lock gets a key that needs it; a phone without
            // one gets the open key
            boolean needsLock = isDeviceSecure();
            boolean open = !needsLock;
            String ct = encrypt(key, open);
            // The flag records which alias encrypted the text, and decrypt picks the alias from
            // it. Both are written in one edit so they stay in step.
            prefs().edit().putString(PREF_KEY, ct).putBoolean(PREF_OPEN, open).apply();
            // drop the key of the other kind
            try { keystore().deleteEntry(needsLock ? ALIAS_OPEN : ALIAS); } catch (Exception ignore) {}
            openKey = key;
            unlocked = true;
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not keep the sign-in on this phone", "STORE_FAILED", e);
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        forget();
        call.resolve();
    }

    @Override
    protected void handleOnStop() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
        stoppedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void handleOnStart() {
        // This locks only when a key is stored, a screen lock exists and more than 300,000 ms have
        // passed. For example, a stop at 1,000,000 and a start at 1,300,001 locks.
        if (stoppedAt > 0 && hasKey() && isDeviceSecure()
                && SystemClock.elapsedRealtime() - stoppedAt > LOCK_AFTER_MS) {
            unlocked = false;
            openKey = null;
            notifyListeners("lock", new JSObject());
        }
        stoppedAt = 0;
    }

    private void prompt(PluginCall call, String title, String sub) {
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(getContext())
                .setTitle(title)
                .setSubtitle(sub);
        // strong biometrics or the phone's screen lock
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            // before api 30 the screen lock is allowed this way
            b.setDeviceCredentialAllowed(true);
        }
        b.build().authenticate(new CancellationSignal(),
                getContext().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        // true lets afterProof fall back to the screen lock once if the key still
                        // wants a fresh confirmation.
                        afterProof(call, true);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence msg) {
                        // A user cancel ends the call; any other error falls through to the screen
                        // lock.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                            call.reject(String.valueOf(msg), "CANCELLED");
                        } else {
                            // any other error: ask for the screen lock instead
                            try { askPhoneLock(call, "Syverex", String.valueOf(msg)); }
                            catch (Exception e) { call.reject(String.valueOf(msg), "FAILED"); }
                        }
                    }
                });
    }

    // opens the system's screen-lock confirmation
    private void askPhoneLock(PluginCall call, String title, String sub) {
        KeyguardManager km = (KeyguardManager) getContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        Intent it = km == null ? null : km.createConfirmDeviceCredentialIntent(title, sub);
        if (it == null) {
            call.reject("This phone has no screen lock", "NOT_SECURE");
            return;
        }
        // The result is routed to phoneLockResult by that name, so both must change together.
        startActivityForResult(call, it, "phoneLockResult");
    }

    @ActivityCallback
    private void phoneLockResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK) {
            // false because the screen lock was just confirmed; asking again could repeat forever.
            afterProof(call, false);
        } else {
            call.reject("Cancelled", "CANCELLED");
        }
    }

    /**
     * canAskPin allows at most one extra screen-lock request. Callers that already came from the
     * screen lock pass false.
     */
    private void afterProof(PluginCall call, boolean canAskPin) {
        JSObject r = new JSObject();
        if (!hasKey()) {
            // no key stored yet: nothing to open
            unlocked = true;
            r.put("ok", true);
            r.put("hasKey", false);
            call.resolve(r);
            return;
        }
        try {
            openKey = decrypt();
            unlocked = true;
            r.put("ok", true);
            r.put("hasKey", true);
            call.resolve(r);
        } catch (KeyPermanentlyInvalidatedException e) {
            // the keystore key is gone or was invalidated: drop the stored sign-in
            forget();
            // The user did just prove themselves, so the app stays unlocked with no stored
            // sign-in.
            unlocked = true;
            r.put("ok", true);
            r.put("hasKey", false);
            r.put("invalidated", true);
            call.resolve(r);
        } catch (UserNotAuthenticatedException e) {
            // the key needs a recent screen-lock confirmation
            if (canAskPin) askPhoneLock(call, "Syverex", "Confirm with your phone PIN");
            else call.reject("Not unlocked", "FAILED");
        } catch (Exception e) {
            call.reject("Could not open the sign-in on this phone", "FAILED", e);
        }
    }

    // ----- storage -----

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean hasKey() {
        return prefs().contains(PREF_KEY);
    }

    private boolean isDeviceSecure() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    // ----- keystore -----

    // SHA-256 message digest with MGF1 over SHA-1
    private static OAEPParameterSpec oaep() {
        // This must match the digests allowed in makePair: SHA-256 for the message and SHA-1 for
        // MGF1.
        return new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT);
    }

    private KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded with null before any entry can be read.
        ks.load(null);
        return ks;
    }

    private void makePair(boolean open) throws Exception {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                open ? ALIAS_OPEN : ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                // SHA-1 is listed for the MGF1 digest
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
        if (!open) {
            // On API 30 and up, either a strong biometric or the screen lock opens the key for
            // AUTH_SECONDS.
            spec.setUserAuthenticationRequired(true);
            // usable for a short while after a fingerprint or the screen lock
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) spec.setUserAuthenticationParameters(AUTH_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
            else spec.setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        g.initialize(spec.build());
        g.generateKeyPair();
    }

    // encrypt with a copy of the public half, before anything is written.
    private String encrypt(String text, boolean open) throws Exception {
        KeyStore ks = keystore();
        String alias = open ? ALIAS_OPEN : ALIAS;
        // An existing pair under the alias is reused; a new one is made only when it is missing.
        if (!ks.containsAlias(alias)) makePair(open);
        PublicKey pub = ks.getCertificate(alias).getPublicKey();
        // The copy is a plain public key, not tied to the keystore entry.
        PublicKey pubX = KeyFactory.getInstance(pub.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        Cipher c = Cipher.getInstance(OAEP);
        c.init(Cipher.ENCRYPT_MODE, pubX, oaep());
        // A 2048-bit key with OAEP over SHA-256 takes at most 256 - 2*32 - 2 = 190 bytes of input,
        // so longer text is encrypted in blocks of 190 bytes, each 256 bytes out.
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += 190) out.write(c.doFinal(in, i, Math.min(190, in.length - i)));
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // reads the stored sign-in with the key the flag names. A missing key counts
    // as invalidated.
    private String decrypt() throws Exception {
        String ct = prefs().getString(PREF_KEY, null);
        if (ct == null) return null;
        KeyStore ks = keystore();
        // With no flag stored, the alias that needs the screen lock is used.
        String alias = prefs().getBoolean(PREF_OPEN, false) ? ALIAS_OPEN : ALIAS;
        PrivateKey key = (PrivateKey) ks.getKey(alias, null);
        if (key == null) throw new KeyPermanentlyInvalidatedException("no key");
        Cipher c = Cipher.getInstance(OAEP);
        c.init(Cipher.DECRYPT_MODE, key, oaep());
        // one block of 256 bytes for each 190 bytes of text
        byte[] in = Base64.decode(ct, Base64.NO_WRAP);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += 256) plain.write(c.doFinal(in, i, Math.min(256, in.length - i)));
        return new String(plain.toByteArray(), StandardCharsets.UTF_8);
    }

    private void forget() {
        // Only the stored key and the in-memory copy are dropped; unlocked keeps its value.
        prefs().edit().remove(PREF_KEY).remove(PREF_OPEN).apply();
        try { keystore().deleteEntry(ALIAS); } catch (Exception ignore) {}
        try { keystore().deleteEntry(ALIAS_OPEN); } catch (Exception ignore) {}
        openKey = null;
    }

    // the phone's make and model in one line, at most 60 characters
    private static String deviceLabel() {
        String make = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // the make is only put in front when the model does not already start with it
        String label = model.toLowerCase().startsWith(make.toLowerCase())
                ? model
                : (make + " " + model).trim();
        if (label.isEmpty()) label = "Android phone";
        return label.length() > 60 ? label.substring(0, 60) : label;
    }
}
