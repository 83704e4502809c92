/*
 * Drives SecureStore as MainActivity creates it under Robolectric, checking results both through
 * its getters and by reading the raw "sentinel_secure_v1" preferences it writes. Each test
 * installs the in-memory keystore provider, builds the activity, and keeps that preferences
 * handle, so it can show that secrets are not kept in plain text and can rewrite stored
 * ciphertexts, expiry times and JSON directly. The restart test builds a second activity over the
 * same preferences and keys to show that values persist.
 */
package org.lorlalia.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.time.Instant;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

/** The jobs of ../shared/JOBS.md, through the store that MainActivity creates. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private SecureStore store;
    /**
     * The raw file is read to check what is stored, and rewritten to corrupt values or move stored
     * times without waiting.
     */
    private SharedPreferences prefs;

    @Before
    public void start() {
        // Must run before startApp, so that the store created in onCreate finds an
        // "AndroidKeyStore" provider.
        AndroidKeyStoreStandIn.install();
        store = startApp();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sentinel_secure_v1", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new activity and so a new SecureStore over the same stored data, which is
     * how the restart test models a second launch.
     */
    private static SecureStore startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().store;
    }

    @Test
    public void accountSession() throws Exception {
        store.saveMobileSession("tok-123", "Ana", "ana@example.com", "a.png");
        assertTrue(store.isLoggedIn());
        assertEquals("tok-123", store.getMobileToken());
        // The raw stored value must not contain the token, while getMobileToken still returns it,
        // so a plain-text write fails here.
        assertFalse(prefs.getString("mobile_token", "").contains("tok-123"));
        store.updateProfile("Bia", "bia@example.com", "b.png");
        assertEquals("bia@example.com", store.getProfileEmail());
        // updateProfile changes name, email and photo but leaves the login provider at its default
        // "email".
        assertEquals("email", store.getLoginProvider());
        store.setLoginProvider("google");
        store.setAccessState(true, "Premium", "2027-01-01", true, "Carlos");
        assertTrue(store.isAccessActive() && store.isSharedAccess());
        assertEquals("Carlos", store.getAccessSponsorName());

        // Logging out must reset profile, provider and access state to their defaults, not only
        // drop the token.
        store.clearMobileSession();
        assertFalse(store.isLoggedIn());
        assertNull(store.getMobileToken());
        assertEquals("", store.getProfileName());
        assertEquals("email", store.getLoginProvider());
        assertFalse(store.isAccessActive());
        assertEquals("Acesso não verificado", store.getAccessLabel());
    }

    @Test
    public void pairingStoresSecretEncryptedAndResetsModesAndErrors() throws Exception {
        // Modes and errors are set before pairing so the test can show that saveCredentials resets
        // them.
        store.setTheftMode(true);
        store.setLostMode(true);
        store.setLastError("old");
        store.setLocationError("gps");
        store.saveCredentials("dev-1", "s3cret");
        store.setDeviceName("Phone");
        assertTrue(store.isPaired());
        assertEquals("dev-1", store.getDeviceId());
        assertEquals("s3cret", store.getDeviceSecret());
        assertEquals("Phone", store.getDeviceName());
        assertFalse(prefs.getString("device_secret", "").contains("s3cret"));
        assertFalse(store.isTheftMode() || store.isLostMode());
        // Concatenating both errors checks in one assertion that each of them is empty.
        assertEquals("", store.getGeneralError() + store.getLocationError());
    }

    @Test
    public void secretThatNoLongerDecryptsCountsAsUnpaired() throws Exception {
        store.saveCredentials("dev-1", "s3cret");
        // The test relies on the stored value having two dot-separated parts, the second being
        // Base64 (NO_WRAP) bytes.
        String[] parts = prefs.getString("device_secret", "").split("\\.");
        byte[] sealed = Base64.decode(parts[1], Base64.NO_WRAP);
        // Flipping the lowest bit of the first byte keeps the value well-formed, so it can only be
        // rejected by a check on its content, not on its format.
        sealed[0] ^= 1;
        prefs.edit().putString("device_secret", parts[0] + "." + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        // A secret that fails to decrypt reads as null instead of throwing, and isPaired then
        // reports false even though a stored value exists.
        assertNull(store.getDeviceSecret());
        assertFalse(store.isPaired());
    }

    /**
     * Pairs, then sets one value in each group linked to pairing (protection flags, recovery
     * contact, trusted Wi-Fi, pending update), so the two removal tests can show which groups
     * survive.
     */
    private void pairWithExtras() throws Exception {
        store.saveCredentials("dev-1", "s3cret");
        store.setProtectionEnabled(true);
        store.setServiceRunning(true);
        store.setRecovery("Rui", "555", "rui@example.com", "irmão");
        store.setTrustedWifi("home", true);
        store.savePendingUpdate(new JSONObject().put("version", "2.0"));
    }

    @Test
    public void clearCredentialsRemovesEverythingTiedToThePairing() throws Exception {
        pairWithExtras();
        store.clearCredentials();
        assertFalse(store.isPaired());
        // The raw key is checked because a getter would also read false for a key that is present
        // and set to false.
        assertFalse(prefs.contains("protection_enabled"));
        assertEquals("", store.getRecoveryName());
        assertFalse(store.isTrustedWifi("home"));
        assertNull(store.getPendingUpdate());
    }

    @Test
    public void invalidateCredentialsKeepsRecoveryAndWifiAndRecordsTheError() throws Exception {
        pairWithExtras();
        store.invalidateCredentials("revogado");
        assertFalse(store.isPaired());
        // Unlike clearCredentials, invalidation keeps the key; the next line shows both flags now
        // read false.
        assertTrue(prefs.contains("protection_enabled"));
        assertFalse(store.isProtectionEnabled() || store.isServiceRunning());
        assertEquals("Rui", store.getRecoveryName());
        assertTrue(store.isTrustedWifi("home"));
        // The pending update goes in both cases, and the given reason is kept as the last error.
        assertNull(store.getPendingUpdate());
        assertEquals("revogado", store.getLastError());
    }

    @Test
    public void securityPinAndRecoveryKeyword() {
        assertFalse(store.hasSecurityPin());
        store.configureSecurityPin("1234", "Meu Cachorro");
        assertTrue(store.hasSecurityPin());
        assertTrue(store.verifySecurityPin("1234"));
        assertFalse(store.verifySecurityPin("4321"));
        // This matches despite other case, outer spaces and a run of inner spaces, so the keyword
        // comparison ignores all three.
        assertTrue(store.verifyRecoveryKeyword("  meu   CACHORRO "));
        assertFalse(store.verifyRecoveryKeyword("meu gato"));
        // Configuring again replaces the old PIN instead of adding a second accepted one.
        store.configureSecurityPin("9876", "outra palavra");
        assertFalse(store.verifySecurityPin("1234"));
        assertTrue(store.verifySecurityPin("9876"));
    }

    @Test
    public void securityPinRefusesBadPinOrShortKeyword() {
        // "12a4" has four characters but one is not a digit, so length alone does not pass the
        // check.
        assertEquals("PIN deve ter 4 dígitos.",
                assertThrows(IllegalArgumentException.class, () -> store.configureSecurityPin("12a4", "palavra")).getMessage());
        // "  ab  " has six characters but two after trimming, so the minimum of four applies to
        // the trimmed keyword.
        assertEquals("A palavra-chave deve ter ao menos 4 caracteres.",
                assertThrows(IllegalArgumentException.class, () -> store.configureSecurityPin("1234", "  ab  ")).getMessage());
        // Neither rejected call leaves a PIN behind.
        assertFalse(store.hasSecurityPin());
    }

    @Test
    public void appLockBlocksOnFifthFailureAndRestartsTheCount() {
        // The first four failures return 0, meaning no block.
        for (int i = 0; i < 4; i++) assertEquals(0L, store.registerAppLockPinFailure());
        long before = System.currentTimeMillis();
        // The fifth failure returns the end of a 30-second block; bounding it between before+30
        // 000 and now+30 000 absorbs the time the call itself takes.
        long blocked = store.registerAppLockPinFailure();
        assertTrue(blocked >= before + 30_000L && blocked <= System.currentTimeMillis() + 30_000L);
        assertEquals(blocked, store.getAppLockPinBlockedUntil());
        // The count restarted when the block was set, so this sixth failure counts as the first of
        // a new run and returns 0.
        assertEquals(0L, store.registerAppLockPinFailure());
        // Clearing the failures also clears the stored block end, which then reads 0.
        store.clearAppLockPinFailures();
        assertEquals(0L, store.getAppLockPinBlockedUntil());
    }

    @Test
    public void appLockTimeoutIsClamped() {
        // The default is 60 000 ms, and set values are clamped to 30 000..300 000 ms: 1 000
        // becomes 30 000, and 3 600 000 becomes 300 000.
        assertEquals(60_000L, store.getAppLockTimeoutMillis());
        store.setAppLockTimeoutMillis(1_000L);
        assertEquals(30_000L, store.getAppLockTimeoutMillis());
        store.setAppLockTimeoutMillis(3_600_000L);
        assertEquals(300_000L, store.getAppLockTimeoutMillis());
    }

    @Test
    public void pauseAuthorizationIsAcceptedOnceAndReplacedWhenIssuedAgain() {
        String token = store.issueProtectionPauseAuthorization();
        // The token is 44 characters drawn from the URL-safe Base64 alphabet, '=' included.
        assertTrue(token.matches("[A-Za-z0-9_=-]{44}"));
        assertTrue(store.consumeProtectionPauseAuthorization(token));
        // A token is good once; the second consume of the same token fails.
        assertFalse(store.consumeProtectionPauseAuthorization(token));

        String first = store.issueProtectionPauseAuthorization();
        String second = store.issueProtectionPauseAuthorization();
        // A replaced token is refused, and that refused attempt also discards the current one,
        // which is why the next assertion expects second to fail.
        assertFalse(store.consumeProtectionPauseAuthorization(first));
        assertFalse("a wrong token uses up the right one", store.consumeProtectionPauseAuthorization(second));
    }

    @Test
    public void latePauseAuthorizationFails() {
        String token = store.issueProtectionPauseAuthorization();
        // The stored expiry is set one millisecond in the past, so lateness is the only reason the
        // valid token can fail.
        prefs.edit().putLong("protection_pause_expires_at", System.currentTimeMillis() - 1L).commit();
        assertFalse(store.consumeProtectionPauseAuthorization(token));
    }

    @Test
    public void serverClockOffset() {
        // The server clock is set 90 s ahead; the 2-second tolerance covers the time between
        // building the string and reading the offset.
        store.updateClockFromServer(Instant.now().plusSeconds(90).toString());
        long offset = store.getClockOffsetSeconds();
        assertTrue(Math.abs(offset - 90) <= 2);
        // signedEpochSeconds is local epoch seconds plus the stored offset, within one second of
        // rounding.
        assertTrue(Math.abs(store.signedEpochSeconds() - System.currentTimeMillis() / 1000L - offset) <= 1);

        // A two-day offset, an empty string and text that is not an instant are each ignored,
        // leaving the 90 s offset in place.
        store.updateClockFromServer(Instant.now().plusSeconds(2 * 86_400L).toString());
        store.updateClockFromServer("");
        store.updateClockFromServer("ontem");
        assertEquals(offset, store.getClockOffsetSeconds());
    }

    @Test
    public void trustedWifi() {
        String salt = store.getOrCreateWifiFingerprintSalt();
        // The salt is 32 characters, made on first request and returned unchanged afterwards.
        assertEquals(32, salt.length());
        assertEquals(salt, store.getOrCreateWifiFingerprintSalt());
        store.setTrustedWifi("home", true);
        Set<String> copy = store.getTrustedWifiFingerprints();
        // Adding to the returned set does not reach the store, as the assertions below show.
        copy.add("cafe");
        assertTrue(store.isTrustedWifi("home"));
        assertFalse(store.isTrustedWifi("cafe"));
        store.setTrustedWifi("home", false);
        assertFalse(store.isTrustedWifi("home"));
        // Wi-Fi context consent is a separate flag, independent of the trusted networks.
        store.setWifiContextConsent(true);
        assertTrue(store.hasWifiContextConsent());
    }

    @Test
    public void appUpdates() throws Exception {
        store.savePendingUpdate(new JSONObject().put("version", "2.0"));
        store.savePendingApk("/data/app.apk", true);
        assertEquals("2.0", store.getPendingUpdate().getString("version"));
        assertTrue(store.isWaitingForInstallPermission());
        // Clearing the pending update also drops the APK path and the wait for install permission.
        store.clearPendingUpdate();
        assertNull(store.getPendingUpdate());
        assertEquals("", store.getPendingApkPath());
        assertFalse(store.isWaitingForInstallPermission());
        store.savePendingApk("/data/app.apk", true);
        // clearPendingInstall clears the APK path as well.
        store.clearPendingInstall();
        assertEquals("", store.getPendingApkPath());

        store.savePendingExternalUpdate(new JSONObject().put("url", "https://example.com"));
        assertTrue(store.shouldShowExternalUpdatePrompt());
        // Marking the prompt as shown hides the prompt but keeps the external update readable
        // until it is cleared.
        store.markExternalUpdatePromptShown();
        assertFalse(store.shouldShowExternalUpdatePrompt());
        assertEquals("https://example.com", store.getPendingExternalUpdate().getString("url"));
        store.clearPendingExternalUpdate();
        assertNull(store.getPendingExternalUpdate());

        // Malformed JSON written straight to storage reads back as null instead of throwing.
        prefs.edit().putString("pending_update_json", "{broken").commit();
        assertNull(store.getPendingUpdate());
    }

    @Test
    public void updateNotificationRepeatsOnlyAfterTwelveHours() {
        assertTrue(store.shouldNotifyUpdate("2.0"));
        store.markUpdateNotified("2.0");
        // The same version is held back after a notice, while a different version is notified at
        // once.
        assertFalse(store.shouldNotifyUpdate("2.0"));
        assertTrue(store.shouldNotifyUpdate("2.1"));
        // Moving the last notice 12 hours into the past shows that a 12-hour gap is enough to
        // repeat the same version.
        prefs.edit().putLong("last_update_notification_at", System.currentTimeMillis() - 12L * 3_600_000L).commit();
        assertTrue(store.shouldNotifyUpdate("2.0"));
    }

    @Test
    public void statusAndErrors() {
        store.setLastSync("12:00");
        assertEquals("12:00", store.getLastSync());
        store.setLastError("falha");
        assertEquals("falha", store.getGeneralError());
        // lastError and generalError are one stored value: writing either one reads back through
        // the other.
        store.setGeneralError("geral");
        assertEquals("geral", store.getLastError());
        store.setLocationError("gps");
        store.setEvidenceError("câmera");
        assertEquals("gps", store.getLocationError());
        assertEquals("câmera", store.getEvidenceError());
        // Clearing operational errors empties that shared error as well.
        store.clearOperationalErrors();
        assertEquals("", store.getLastError() + store.getGeneralError());

        long before = System.currentTimeMillis();
        store.setMotionState("moving");
        assertEquals("moving", store.getMotionState());
        // setMotionState stamps its update time from the current clock.
        assertTrue(store.getMotionUpdatedAt() >= before);

        store.setLocationTelemetry("precise", 150);
        // Confidence is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        assertEquals(100, store.getLocationConfidence());
        assertEquals("precise", store.getLocationProfile());
        store.setLocationTelemetry("precise", -5);
        assertEquals(0, store.getLocationConfidence());
    }

    @Test
    public void protectionTheftAndLostModes() {
        store.setProtectionEnabled(true);
        store.setServiceRunning(true);
        store.setTheftMode(true);
        assertTrue(store.isProtectionEnabled() && store.isServiceRunning() && store.isTheftMode());
        store.setLostMode(true);
        store.setLostStreamUrl("rtsp://stream");
        assertEquals("rtsp://stream", store.getLostStreamUrl());
        // Clearing lost mode also empties the stream URL.
        store.clearLostMode();
        assertFalse(store.isLostMode());
        assertEquals("", store.getLostStreamUrl());
        store.setRingRequested(true);
        assertTrue(store.isRingRequested());
        store.setSavedAlarmVolume(7);
        store.setSavedAudioStream(4);
        // Clearing the saved volume resets both volume and stream to -1, the value read when
        // nothing is saved.
        store.clearSavedAlarmVolume();
        assertEquals(-1, store.getSavedAlarmVolume());
        assertEquals(-1, store.getSavedAudioStream());
        store.setVideoForCurrentIncident(true);
        store.setTheftBackupCycleDone(true);
        assertTrue(store.hasVideoForCurrentIncident() && store.theftBackupCycleDone());
    }

    @Test
    public void compassHeadingMapsIntoOneTurnAndIgnoresNonFinite() {
        store.setCompassHeading(-90f);
        // Headings wrap into [0, 360): -90 + 360 = 270 and 450 - 360 = 90.
        assertEquals(270f, store.getCompassHeading(), 0.001f);
        store.setCompassHeading(450f);
        assertEquals(90f, store.getCompassHeading(), 0.001f);
        // NaN and infinity are dropped, so the heading stays at 90.
        store.setCompassHeading(Float.NaN);
        store.setCompassHeading(Float.POSITIVE_INFINITY);
        assertEquals(90f, store.getCompassHeading(), 0.001f);
    }

    @Test
    public void recoveryContact() {
        store.setRecovery("Rui", "555", "rui@example.com", "irmão");
        assertEquals("555", store.getRecoveryPhone());
        assertEquals("irmão", store.getRecoveryRelationship());
        // clearRecovery empties every field of the contact, not only the name.
        store.clearRecovery();
        assertEquals("", store.getRecoveryName() + store.getRecoveryEmail());
    }

    @Test
    public void preferencesKeepTheirDefaultsAndSurviveARestart() {
        // Defaults before any write: these three are on, theft media backup is off, and the boot
        // count is -1.
        assertTrue(store.notifySafeZoneExit() && store.notifyLowBattery() && store.sentinelScreenCoverEnabled());
        assertFalse(store.theftMediaBackupEnabled());
        assertEquals(-1, store.getLastBootCount());
        store.setNotifySafeZoneExit(false);
        store.setNotifySafeZoneEnter(false);
        store.setNotifyLowBattery(false);
        store.setNotifyProtectionRisk(false);
        store.setNotifyRestart(false);
        store.setSentinelScreenCoverEnabled(false);
        store.setTheftMediaBackupEnabled(true);
        store.setOnboardingComplete(true);
        store.setIntroComplete(true);
        store.setAcceptedTermsV046(true);
        store.setEvidenceConsent(true);
        store.setEvidenceDisclosureAccepted(true);
        store.setLocationDisclosureAccepted(true);
        store.setDevicePhotoUri("content://photo");
        store.setBatteryAlertBucket(2);
        store.setLastBootCount(5);

        // A second activity over the same preferences and keys stands for a restart; every value
        // written above must come back.
        SecureStore again = startApp();
        assertFalse(again.notifySafeZoneExit() || again.notifySafeZoneEnter() || again.notifyLowBattery()
                || again.notifyProtectionRisk() || again.notifyRestart() || again.sentinelScreenCoverEnabled());
        assertTrue(again.theftMediaBackupEnabled() && again.isOnboardingComplete() && again.isIntroComplete()
                && again.hasAcceptedTermsV046() && again.hasEvidenceConsent() && again.hasEvidenceDisclosureAccepted()
                && again.hasLocationDisclosureAccepted());
        assertEquals("content://photo", again.getDevicePhotoUri());
        assertEquals(2, again.getBatteryAlertBucket());
        assertEquals(5, again.getLastBootCount());
    }
}
