/*
 * Keeps the device's pairing, login session, protection flags and user settings in one private
 * SharedPreferences file. Getters return a fixed default when a key is absent, and setters write
 * through apply(). The device secret and mobile token are encrypted with an AES-GCM key held in
 * the Android Keystore before they are stored, and their getters return null when decryption
 * fails. The security PIN and recovery word are kept only as salted, iterated SHA-256 hashes and
 * are compared in constant time. saveCredentials resets theft, lost and error state, while
 * clearCredentials and invalidateCredentials remove device-bound keys to different extents.
 */
package org.lorlalia.sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Every instance goes through the application context's preferences of the same name, so separate
 * instances read and write the same stored state.
 */
final class SecureStore {
    static final String API_BASE = "https://api.vendor.example";
    static final String WEB_BASE = "https://www.vendor.example";
    /**
     * Renaming this file points every instance at an empty store, so all getters would fall back
     * to their defaults.
     */
    private static final String PREFS = "sentinel_secure_v1";
    /**
     * Keystore alias used by encrypt and decrypt. Values encrypted under one alias cannot be
     * decrypted under another, so changing it makes getMobileToken and getDeviceSecret return
     * null.
     */
    private static final String KEY_ALIAS = "garaki_sentinel_device_key_v1";

    private final SharedPreferences prefs;

    SecureStore(Context context) {
        // Taking the application context keeps a short-lived Activity or Service context from
        // being held by the store.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Pairing needs a non-empty id and a secret that actually decrypts, so a lost Keystore key
     * makes the device read as unpaired even while device_id is still present.
     */
    boolean isPaired() { return !getDeviceId().isEmpty() && getDeviceSecret() != null; }
    /**
     * Decrypts the stored token on every call, so this costs a Keystore round trip each time.
     */
    boolean isLoggedIn() { String t = getMobileToken(); return t != null && !t.isEmpty(); }
    String getDeviceId() { return prefs.getString("device_id", ""); }
    String getLastSync() { return prefs.getString("last_sync", ""); }
    String getLastError() { return prefs.getString("last_error", ""); }
    String getGeneralError() { return prefs.getString("last_general_error", ""); }
    String getLocationError() { return prefs.getString("last_location_error", ""); }
    String getEvidenceError() { return prefs.getString("last_evidence_error", ""); }
    String getMotionState() { return prefs.getString("motion_state", "unknown"); }
    long getMotionUpdatedAt() { return prefs.getLong("motion_updated_at", 0L); }
    boolean isProtectionEnabled() { return prefs.getBoolean("protection_enabled", false); }
    boolean isServiceRunning() { return prefs.getBoolean("service_running", false); }
    boolean isTheftMode() { return prefs.getBoolean("theft_mode", false); }
    boolean isLostMode() { return prefs.getBoolean("lost_mode", false); }
    String getLostStreamUrl() { return prefs.getString("lost_stream_url", ""); }
    /**
     * Defaults to zero, so signedEpochSeconds uses the plain local clock until
     * updateClockFromServer stores an offset.
     */
    long getClockOffsetSeconds() { return prefs.getLong("clock_offset_seconds", 0L); }
    String getProfileName() { return prefs.getString("profile_name", ""); }
    String getProfileEmail() { return prefs.getString("profile_email", ""); }
    String getProfileAvatar() { return prefs.getString("profile_avatar", ""); }
    String getLoginProvider() { return prefs.getString("login_provider", "email"); }
    String getDeviceName() { return prefs.getString("device_name", ""); }

    String getRecoveryName() { return prefs.getString("recovery_name", ""); }
    String getRecoveryPhone() { return prefs.getString("recovery_phone", ""); }
    String getRecoveryEmail() { return prefs.getString("recovery_email", ""); }
    String getRecoveryRelationship() { return prefs.getString("recovery_relationship", ""); }
    /**
     * -1 means no volume is saved. clearSavedAlarmVolume removes both keys, so they read -1 again.
     */
    int getSavedAlarmVolume() { return prefs.getInt("saved_alarm_volume", -1); }
    int getSavedAudioStream() { return prefs.getInt("saved_audio_stream", -1); }
    boolean isRingRequested() { return prefs.getBoolean("ring_requested", false); }
    /**
     * -1 means no heading is recorded, because setCompassHeading only stores values in [0, 360).
     */
    float getCompassHeading() { return prefs.getFloat("compass_heading", -1f); }
    String getDevicePhotoUri() { return prefs.getString("device_photo_uri", ""); }
    String getAccessLabel() { return prefs.getString("access_label", "Acesso não verificado"); }
    String getAccessUntil() { return prefs.getString("access_until", ""); }
    boolean isAccessActive() { return prefs.getBoolean("access_active", false); }
    boolean isSharedAccess() { return prefs.getBoolean("access_shared", false); }
    String getAccessSponsorName() { return prefs.getString("access_sponsor_name", ""); }

    boolean isOnboardingComplete() { return prefs.getBoolean("onboarding_complete_v042", false); }
    boolean isIntroComplete() { return prefs.getBoolean("intro_complete_v046", false); }
    boolean hasAcceptedTermsV046() { return prefs.getBoolean("terms_accepted_v046", false); }
    /**
     * Both hashes are required. configureSecurityPin writes them in a single edit, so normally
     * both are present or both are absent.
     */
    boolean hasSecurityPin() { return !prefs.getString("security_pin_hash", "").isEmpty() && !prefs.getString("security_recovery_hash", "").isEmpty(); }
    boolean hasEvidenceConsent() { return prefs.getBoolean("evidence_consent_v042", false); }
    boolean hasWifiContextConsent() { return prefs.getBoolean("wifi_context_consent_v046", false); }
    boolean hasLocationDisclosureAccepted() { return prefs.getBoolean("location_disclosure_v046", false); }
    boolean hasEvidenceDisclosureAccepted() { return prefs.getBoolean("evidence_disclosure_v046", false); }
    String getLocationProfile() { return prefs.getString("location_profile_v046", "balanced"); }
    int getLocationConfidence() { return prefs.getInt("location_confidence_v046", 0); }
    /**
     * Returns a copy because the set handed out by SharedPreferences must not be modified in
     * place. setTrustedWifi edits this copy and writes it back.
     */
    Set<String> getTrustedWifiFingerprints() { return new HashSet<>(prefs.getStringSet("trusted_wifi_fingerprints_v046", new HashSet<>())); }
    boolean hasVideoForCurrentIncident() { return prefs.getBoolean("video_captured_current_incident", false); }
    /**
     * The notification toggles default to true, so each kind is on until the user turns it off.
     */
    boolean notifySafeZoneExit() { return prefs.getBoolean("notify_safe_zone_exit", true); }
    boolean notifySafeZoneEnter() { return prefs.getBoolean("notify_safe_zone_enter", true); }
    boolean notifyLowBattery() { return prefs.getBoolean("notify_low_battery", true); }
    boolean notifyProtectionRisk() { return prefs.getBoolean("notify_protection_risk", true); }
    boolean notifyRestart() { return prefs.getBoolean("notify_restart", true); }
    boolean sentinelScreenCoverEnabled() { return prefs.getBoolean("sentinel_screen_cover", true); }
    boolean theftMediaBackupEnabled() { return prefs.getBoolean("theft_media_backup_v047", false); }
    boolean theftBackupCycleDone() { return prefs.getBoolean("theft_backup_cycle_done_v047", false); }
    /**
     * The 60-second default lies inside the 30 s to 300 s range that setAppLockTimeoutMillis
     * enforces.
     */
    long getAppLockTimeoutMillis() { return prefs.getLong("app_lock_timeout_ms", 60_000L); }

    int getBatteryAlertBucket() { return prefs.getInt("battery_alert_bucket", 0); }
    int getLastBootCount() { return prefs.getInt("last_boot_count", -1); }
    String getPendingApkPath() { return prefs.getString("pending_apk_path", ""); }
    boolean isWaitingForInstallPermission() { return prefs.getBoolean("pending_install_permission", false); }

    /**
     * Returns null when nothing is saved or when the stored text no longer parses as JSON, so
     * callers must handle null.
     */
    JSONObject getPendingUpdate() {
        try {
            String raw = prefs.getString("pending_update_json", "");
            return raw == null || raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    JSONObject getPendingExternalUpdate() {
        try {
            String raw = prefs.getString("pending_external_update_json", "");
            return raw == null || raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True when the version differs from the last one notified or when 12 hours have passed.
     * Example: after notifying "2.0" at time T, "2.0" gives false at T+6h and true at T+12h, and
     * "2.1" gives true at once. A null version compares as "".
     */
    boolean shouldNotifyUpdate(String version) {
        String key = safe(version);
        return !key.equals(prefs.getString("last_update_notification_id", ""))
                || System.currentTimeMillis() - prefs.getLong("last_update_notification_at", 0L) >= 12L * 60L * 60L * 1000L;
    }

    void setLastSync(String value) { prefs.edit().putString("last_sync", safe(value)).apply(); }
    /**
     * setLastError and setGeneralError each write both keys, so getLastError and getGeneralError
     * agree after either call. The location and evidence errors are kept separately.
     */
    void setLastError(String value) { prefs.edit().putString("last_error", safe(value)).putString("last_general_error", safe(value)).apply(); }
    void setGeneralError(String value) { prefs.edit().putString("last_general_error", safe(value)).putString("last_error", safe(value)).apply(); }
    void setLocationError(String value) { prefs.edit().putString("last_location_error", safe(value)).apply(); }
    void setEvidenceError(String value) { prefs.edit().putString("last_evidence_error", safe(value)).apply(); }
    /**
     * Clears only the two shared error keys and leaves the location and evidence errors untouched.
     */
    void clearOperationalErrors() { prefs.edit().putString("last_error", "").putString("last_general_error", "").apply(); }
    /**
     * Stamps the change time in epoch milliseconds together with the state, in one edit.
     */
    void setMotionState(String value) { prefs.edit().putString("motion_state", safe(value)).putLong("motion_updated_at", System.currentTimeMillis()).apply(); }
    void setEvidenceConsent(boolean value) { prefs.edit().putBoolean("evidence_consent_v042", value).apply(); }
    void setWifiContextConsent(boolean value) { prefs.edit().putBoolean("wifi_context_consent_v046", value).apply(); }
    void setLocationDisclosureAccepted(boolean value) { prefs.edit().putBoolean("location_disclosure_v046", value).apply(); }
    void setEvidenceDisclosureAccepted(boolean value) { prefs.edit().putBoolean("evidence_disclosure_v046", value).apply(); }
    /**
     * Confidence is clamped to 0..100, so 150 is stored as 100 and -5 as 0.
     */
    void setLocationTelemetry(String profile, int confidence) { prefs.edit().putString("location_profile_v046", safe(profile)).putInt("location_confidence_v046", Math.max(0, Math.min(100, confidence))).apply(); }
    /**
     * Reads a copy, changes it and writes the whole set back. A null fingerprint is treated as "",
     * and removing an id that is not present changes nothing.
     */
    void setTrustedWifi(String fingerprint, boolean trusted) {
        Set<String> values = getTrustedWifiFingerprints();
        String id = safe(fingerprint);
        if (trusted) values.add(id); else values.remove(id);
        prefs.edit().putStringSet("trusted_wifi_fingerprints_v046", values).apply();
    }
    boolean isTrustedWifi(String fingerprint) { return getTrustedWifiFingerprints().contains(safe(fingerprint)); }
    /**
     * Creates the salt once and reuses it afterwards. 24 random bytes become a 32-character
     * URL-safe string without padding. clearCredentials removes the key, so the next call makes a
     * new salt, and anything derived from the old salt will not match what is derived from the new
     * one.
     */
    String getOrCreateWifiFingerprintSalt() {
        String existing = prefs.getString("wifi_fingerprint_salt_v046", "");
        if (existing != null && !existing.isEmpty()) return existing;
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        String salt = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        prefs.edit().putString("wifi_fingerprint_salt_v046", salt).apply();
        return salt;
    }
    void setVideoForCurrentIncident(boolean value) { prefs.edit().putBoolean("video_captured_current_incident", value).apply(); }
    void setProtectionEnabled(boolean value) { prefs.edit().putBoolean("protection_enabled", value).apply(); }
    void setServiceRunning(boolean value) { prefs.edit().putBoolean("service_running", value).apply(); }
    void setTheftMode(boolean value) { prefs.edit().putBoolean("theft_mode", value).apply(); }
    void setLostMode(boolean value) { prefs.edit().putBoolean("lost_mode", value).apply(); }
    void setLostStreamUrl(String value) { prefs.edit().putString("lost_stream_url", safe(value)).apply(); }
    void clearLostMode() { prefs.edit().putBoolean("lost_mode", false).remove("lost_stream_url").apply(); }
    void setSavedAlarmVolume(int value) { prefs.edit().putInt("saved_alarm_volume", value).apply(); }
    void setSavedAudioStream(int value) { prefs.edit().putInt("saved_audio_stream", value).apply(); }
    void clearSavedAlarmVolume() { prefs.edit().remove("saved_alarm_volume").remove("saved_audio_stream").apply(); }
    void setRingRequested(boolean value) { prefs.edit().putBoolean("ring_requested", value).apply(); }
    /**
     * Non-finite input is ignored and the previous heading is kept. Otherwise the value wraps into
     * [0, 360): -30 gives (-30 + 360) % 360 = 330, and 725 gives (5 + 360) % 360 = 5.
     */
    void setCompassHeading(float value) { if (Float.isFinite(value)) prefs.edit().putFloat("compass_heading", ((value % 360f) + 360f) % 360f).apply(); }
    void setDevicePhotoUri(String value) { prefs.edit().putString("device_photo_uri", safe(value)).apply(); }
    void setLoginProvider(String value) { prefs.edit().putString("login_provider", safe(value)).apply(); }
    void setDeviceName(String value) { prefs.edit().putString("device_name", safe(value)).apply(); }
    /**
     * All five access fields go in one edit, so readers never see a label from one state next to a
     * flag from another. Null strings are stored as "".
     */
    void setAccessState(boolean active, String label, String until, boolean shared, String sponsor) {
        prefs.edit().putBoolean("access_active", active).putString("access_label", safe(label))
                .putString("access_until", safe(until)).putBoolean("access_shared", shared)
                .putString("access_sponsor_name", safe(sponsor)).apply();
    }

    void setOnboardingComplete(boolean value) { prefs.edit().putBoolean("onboarding_complete_v042", value).apply(); }
    void setIntroComplete(boolean value) { prefs.edit().putBoolean("intro_complete_v046", value).apply(); }
    void setAcceptedTermsV046(boolean value) { prefs.edit().putBoolean("terms_accepted_v046", value).apply(); }
    void setNotifySafeZoneExit(boolean value) { prefs.edit().putBoolean("notify_safe_zone_exit", value).apply(); }
    void setNotifySafeZoneEnter(boolean value) { prefs.edit().putBoolean("notify_safe_zone_enter", value).apply(); }
    void setNotifyLowBattery(boolean value) { prefs.edit().putBoolean("notify_low_battery", value).apply(); }
    void setNotifyProtectionRisk(boolean value) { prefs.edit().putBoolean("notify_protection_risk", value).apply(); }
    void setNotifyRestart(boolean value) { prefs.edit().putBoolean("notify_restart", value).apply(); }
    void setSentinelScreenCoverEnabled(boolean value) { prefs.edit().putBoolean("sentinel_screen_cover", value).apply(); }
    void setTheftMediaBackupEnabled(boolean value) { prefs.edit().putBoolean("theft_media_backup_v047", value).apply(); }
    void setTheftBackupCycleDone(boolean value) { prefs.edit().putBoolean("theft_backup_cycle_done_v047", value).apply(); }
    /**
     * Clamped to 30 000..300 000 ms, so 10 000 is stored as 30 000 and 600 000 as 300 000.
     */
    void setAppLockTimeoutMillis(long value) { prefs.edit().putLong("app_lock_timeout_ms", Math.max(30_000L, Math.min(300_000L, value))).apply(); }
    void setBatteryAlertBucket(int value) { prefs.edit().putInt("battery_alert_bucket", value).apply(); }
    void setLastBootCount(int value) { prefs.edit().putInt("last_boot_count", value).apply(); }
    /**
     * A null value is ignored and any update already saved is kept.
     */
    void savePendingUpdate(JSONObject value) { if (value != null) prefs.edit().putString("pending_update_json", value.toString()).apply(); }
    /**
     * Saving an external update also raises the prompt flag. markExternalUpdatePromptShown lowers
     * the flag but keeps the update, and clearPendingExternalUpdate removes both.
     */
    void savePendingExternalUpdate(JSONObject value) { if (value != null) prefs.edit().putString("pending_external_update_json", value.toString()).putBoolean("pending_external_update_prompt", true).apply(); }
    boolean shouldShowExternalUpdatePrompt() { return prefs.getBoolean("pending_external_update_prompt", false); }
    void markExternalUpdatePromptShown() { prefs.edit().putBoolean("pending_external_update_prompt", false).apply(); }
    void clearPendingExternalUpdate() { prefs.edit().remove("pending_external_update_json").remove("pending_external_update_prompt").apply(); }
    void markUpdateNotified(String version) { prefs.edit().putString("last_update_notification_id", safe(version)).putLong("last_update_notification_at", System.currentTimeMillis()).apply(); }
    void savePendingApk(String path, boolean waitingPermission) {
        prefs.edit().putString("pending_apk_path", safe(path)).putBoolean("pending_install_permission", waitingPermission).apply();
    }
    /**
     * Drops only the APK path and the permission flag, and keeps the pending update JSON.
     * clearPendingUpdate drops all three.
     */
    void clearPendingInstall() { prefs.edit().remove("pending_apk_path").remove("pending_install_permission").apply(); }
    void clearPendingUpdate() { prefs.edit().remove("pending_update_json").remove("pending_apk_path").remove("pending_install_permission").apply(); }

    /**
     * Makes a one-shot token from 32 random bytes (URL-safe Base64 with padding) that is valid for
     * 45 seconds. Issuing a new token overwrites the previous one, so only the latest can be
     * consumed.
     */
    String issueProtectionPauseAuthorization() {
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP);
        prefs.edit()
                .putString("protection_pause_token", token)
                .putLong("protection_pause_expires_at", System.currentTimeMillis() + 45_000L)
                .apply();
        return token;
    }

    /**
     * The stored token is removed before the comparison, so each token can succeed at most once
     * and a wrong guess also uses it up. If no token was issued, the expiry reads 0 and the time
     * check fails.
     */
    boolean consumeProtectionPauseAuthorization(String token) {
        String expected = prefs.getString("protection_pause_token", "");
        long expires = prefs.getLong("protection_pause_expires_at", 0L);
        prefs.edit().remove("protection_pause_token").remove("protection_pause_expires_at").apply();
        return System.currentTimeMillis() <= expires && constantTimeEquals(expected, safe(token));
    }


    void configureSecurityPin(String pin, String recoveryWord) {
        // Exactly four digits. Java's \d matches only ASCII 0-9 unless Unicode classes are turned
        // on.
        if (pin == null || !pin.matches("\\d{4}")) throw new IllegalArgumentException("PIN deve ter 4 dígitos.");
        String word = normalizeRecovery(recoveryWord);
        // The length check runs after normalization, so "  Ab  " becomes "ab" and is rejected.
        if (word.length() < 4) throw new IllegalArgumentException("A palavra-chave deve ter ao menos 4 caracteres.");
        // A fresh salt is drawn on every call and both hashes are derived from it. The "pin:" and
        // "recovery:" prefixes give different hashes for the same text.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP);
        prefs.edit()
                .putString("security_salt", saltB64)
                .putString("security_pin_hash", hashLocal("pin:" + pin, salt))
                .putString("security_recovery_hash", hashLocal("recovery:" + word, salt))
                .apply();
    }

    boolean verifySecurityPin(String pin) {
        // Input in the wrong format returns false before the costly iterated hash runs.
        if (pin == null || !pin.matches("\\d{4}")) return false;
        return constantTimeEquals(prefs.getString("security_pin_hash", ""), hashLocal("pin:" + pin, securitySalt()));
    }

    long getAppLockPinBlockedUntil() {
        return prefs.getLong("app_lock_pin_blocked_until", 0L);
    }

    /**
     * Counts consecutive failures. On the fifth it sets a 30-second block and resets the count to
     * 0. For failures one to four it returns 0. clearAppLockPinFailures resets both keys.
     */
    long registerAppLockPinFailure() {
        int failures = prefs.getInt("app_lock_pin_failures", 0) + 1;
        long blockedUntil = 0L;
        if (failures >= 5) {
            blockedUntil = System.currentTimeMillis() + 30_000L;
            failures = 0;
        }
        prefs.edit()
                .putInt("app_lock_pin_failures", failures)
                .putLong("app_lock_pin_blocked_until", blockedUntil)
                .apply();
        return blockedUntil;
    }

    void clearAppLockPinFailures() {
        prefs.edit()
                .remove("app_lock_pin_failures")
                .remove("app_lock_pin_blocked_until")
                .apply();
    }

    /**
     * The keyword is normalized the same way as in configureSecurityPin, so "Blue  Sky " matches
     * "blue sky". With no stored hash, "" never equals a computed hash, so the result is false.
     */
    boolean verifyRecoveryKeyword(String keyword) {
        return constantTimeEquals(prefs.getString("security_recovery_hash", ""), hashLocal("recovery:" + normalizeRecovery(keyword), securitySalt()));
    }

    void setRecovery(String name, String phone, String email, String relationship) {
        prefs.edit()
                .putString("recovery_name", safe(name)).putString("recovery_phone", safe(phone))
                .putString("recovery_email", safe(email)).putString("recovery_relationship", safe(relationship)).apply();
    }

    void clearRecovery() {
        prefs.edit().remove("recovery_name").remove("recovery_phone").remove("recovery_email").remove("recovery_relationship").apply();
    }

    /**
     * encrypt runs before apply(), so if the Keystore fails or the token is null, the exception
     * propagates and none of the session keys are written.
     */
    void saveMobileSession(String token, String name, String email, String avatar) throws Exception {
        prefs.edit()
                .putString("mobile_token", encrypt(token))
                .putString("profile_name", safe(name))
                .putString("profile_email", safe(email))
                .putString("profile_avatar", safe(avatar))
                .apply();
    }

    /**
     * Returns null both when no token is stored and when the stored value cannot be decrypted.
     */
    String getMobileToken() {
        String encrypted = prefs.getString("mobile_token", "");
        if (encrypted == null || encrypted.isEmpty()) return null;
        try { return decrypt(encrypted); } catch (Exception error) { return null; }
    }

    void updateProfile(String name, String email, String avatar) {
        prefs.edit()
                .putString("profile_name", safe(name))
                .putString("profile_email", safe(email))
                .putString("profile_avatar", safe(avatar))
                .apply();
    }

    /**
     * Ends only the login session and access state. Device credentials, pairing, PIN and settings
     * are kept.
     */
    void clearMobileSession() {
        prefs.edit()
                .remove("mobile_token")
                .remove("profile_name")
                .remove("profile_email")
                .remove("profile_avatar")
                .remove("login_provider")
                .remove("access_active")
                .remove("access_label")
                .remove("access_until")
                .remove("access_shared")
                .remove("access_sponsor_name")
                .apply();
    }

    /**
     * Local epoch seconds corrected by the offset learned from the server, or the plain local time
     * while the offset is 0.
     */
    long signedEpochSeconds() {
        return System.currentTimeMillis() / 1000L + getClockOffsetSeconds();
    }

    /**
     * Stores server time minus local time only when the difference is within one day. A server 100
     * s ahead stores 100, while a difference of two days is ignored and the previous offset stays.
     * Null, empty or unparseable input changes nothing.
     */
    void updateClockFromServer(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return;
        try {
            long serverSeconds = Instant.parse(isoDate).getEpochSecond();
            long localSeconds = System.currentTimeMillis() / 1000L;
            long offset = serverSeconds - localSeconds;
            if (Math.abs(offset) <= 86_400L) prefs.edit().putLong("clock_offset_seconds", offset).apply();
        } catch (Exception ignored) {}
    }

    /**
     * encrypt is evaluated before the edit is applied, so a Keystore failure throws and leaves the
     * old credentials in place. A new pairing also turns off theft and lost mode and clears all
     * four error keys.
     */
    void saveCredentials(String deviceId, String deviceSecret) throws Exception {
        prefs.edit()
                .putString("device_id", deviceId)
                .putString("device_secret", encrypt(deviceSecret))
                .putBoolean("theft_mode", false)
                .putBoolean("lost_mode", false)
                .remove("lost_stream_url")
                .putString("last_error", "")
                .putString("last_general_error", "")
                .putString("last_location_error", "")
                .putString("last_evidence_error", "")
                .apply();
    }

    /**
     * Returns null when no secret is stored or decryption fails, and isPaired depends on that.
     */
    String getDeviceSecret() {
        String encrypted = prefs.getString("device_secret", "");
        if (encrypted == null || encrypted.isEmpty()) return null;
        try { return decrypt(encrypted); } catch (Exception error) { return null; }
    }

    /**
     * Removes device-bound state, including recovery contact, trusted Wi-Fi and its salt, and
     * pending updates. The login session, PIN hashes, onboarding flags and the other consents are
     * kept.
     */
    void clearCredentials() {
        prefs.edit()
                .remove("device_id")
                .remove("device_secret")
                .remove("device_name")
                .remove("motion_state")
                .remove("motion_updated_at")
                .remove("ring_requested")
                .remove("saved_alarm_volume")
                .remove("saved_audio_stream")
                .remove("compass_heading")
                .remove("protection_pause_token")
                .remove("protection_pause_expires_at")
                .remove("protection_enabled")
                .remove("service_running")
                .remove("theft_mode")
                .remove("lost_mode")
                .remove("lost_stream_url")
                .remove("recovery_name")
                .remove("recovery_phone")
                .remove("recovery_email")
                .remove("recovery_relationship")
                .remove("trusted_wifi_fingerprints_v046")
                .remove("wifi_context_consent_v046")
                .remove("wifi_fingerprint_salt_v046")
                .remove("pending_update_json")
                .remove("pending_apk_path")
                .remove("pending_install_permission")
                .apply();
    }

    /**
     * Unlike clearCredentials, this keeps the recovery contact and Wi-Fi data. It forces
     * protection, service, theft and lost flags to false instead of removing them, and records the
     * error in both general error keys.
     */
    void invalidateCredentials(String error) {
        prefs.edit()
                .remove("device_id")
                .remove("device_secret")
                .remove("device_name")
                .remove("motion_state")
                .remove("motion_updated_at")
                .remove("ring_requested")
                .remove("saved_alarm_volume")
                .remove("saved_audio_stream")
                .remove("compass_heading")
                .remove("protection_pause_token")
                .remove("protection_pause_expires_at")
                .remove("pending_update_json")
                .remove("pending_apk_path")
                .remove("pending_install_permission")
                .putBoolean("protection_enabled", false)
                .putBoolean("service_running", false)
                .putBoolean("theft_mode", false)
                .putBoolean("lost_mode", false)
                .remove("lost_stream_url")
                .putString("last_error", safe(error))
                .putString("last_general_error", safe(error))
                .apply();
    }

    /**
     * Maps null to "" so setters never store null and string comparisons never see null.
     */
    private String safe(String value) { return value == null ? "" : value; }

    /**
     * With no salt stored, decoding "" yields an empty array and decode errors also fall back to
     * an empty salt. The hash then uses no salt, and comparing it with a missing stored hash ("")
     * still fails.
     */
    private byte[] securitySalt() {
        try { return Base64.decode(prefs.getString("security_salt", ""), Base64.NO_WRAP); } catch (Exception error) { return new byte[0]; }
    }

    /**
     * Trims, lowercases with the root locale and collapses whitespace runs to one space: "
     * Blue\tSKY " becomes "blue sky".
     */
    private String normalizeRecovery(String value) {
        return safe(value).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    // Salted SHA-256, re-hashed repeatedly to slow down brute forcing of short PINs.
    private String hashLocal(String value, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] current = digest.digest();
            // digest() resets the MessageDigest, so each round hashes only the previous 32-byte
            // result and the salt enters only the first round.
            for (int index = 0; index < 120000; index++) {
                digest.update(current);
                current = digest.digest();
            }
            // A 32-byte digest encodes to 44 Base64 characters, the length that constantTimeEquals
            // then compares.
            return Base64.encodeToString(current, Base64.NO_WRAP);
        } catch (Exception error) {
            // SHA-256 is a required JCA algorithm, so a failure here is reported as an unchecked
            // state error instead of a checked exception.
            throw new IllegalStateException(error);
        }
    }

    private boolean constantTimeEquals(String a, String b) {
        // Unequal lengths return false at once. For equal lengths every character pair is XOR-ed,
        // so the loop's time does not depend on where the first difference lies.
        if (a == null || b == null || a.length() != b.length()) return false;
        int result = 0;
        for (int index = 0; index < a.length(); index++) result |= a.charAt(index) ^ b.charAt(index);
        return result == 0;
    }

    /**
     * Loads the Keystore on each call and reuses the entry under KEY_ALIAS if it exists. Otherwise
     * it generates an AES key limited to GCM without padding. Randomized encryption is required,
     * so the Keystore chooses the IV and encrypt must read it back from the cipher.
     */
    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    private String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Stored as Base64(IV) + "." + Base64(ciphertext with tag). Standard Base64 has no '.', so
        // decrypt can split on the first dot unambiguously.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private String decrypt(String encoded) throws Exception {
        String[] parts = encoded.split("\\.", 2);
        // A value without a dot throws, and the getters turn that into null.
        if (parts.length != 2) throw new IllegalArgumentException("invalid encrypted value");
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the GCM default used by encrypt. Tampered data or a
        // different key fails authentication in doFinal and throws.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
