/*
 * Tests how UserDetailsManager turns the details given at start, or later, into a stored payload
 * and a payload for requests. The start helper runs SingularInstance.initialize with the details
 * and a limit-data-sharing value. The stored helper reads the preferences entry directly, so a
 * test can set what the manager returns beside what it wrote. The cases cover raw values hashed
 * after normalising, a pre-hashed value taking a raw hash's place, rejected values, null details
 * and limit data sharing.
 */
package com.singular.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularUserDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsManagerTest {

    // SHA-256 of "jane.doe@example.com", "janedoe@example.com", "+15550100200" and "15550100200".
    private static final String EMAIL_STD = "86e0b9e56c17cc4d12387e1949b85053fbe73bc3ce5a1188713a9d300cc6133d";
    private static final String EMAIL_ND = "c4d25e9c90ff23e9145397bc6fbd5385ca5fbe78211222ccbecd0b369ebb19a6";
    private static final String PHONE_E164 = "38788383493ae4e58dbf9f6a5d4dc0d2a8114c786b08ec80700315cedcdb50ea";
    private static final String PHONE_DIGITS = "3e1e1c98d20361d439710e92b32b3ee138e3c1c23ee7bbc218440c81de256b03";
    /**
     * 64 hex digits in mixed case, so it passes the hashed-value check; it is expected back
     * lowercased.
     */
    private static final String PRE_HASHED = "ABCDEF0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789";

    private Application app;
    private UserDetailsManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = UserDetailsManager.getInstance();
    }

    @Test
    public void startStoresRawEmailAndPhoneAsSha256OfTheirNormalisedForms() throws Exception {
        start(details(" Jane.Doe@Example.com ", "+1 (555) 010-0200"), null);

        JSONObject payload = manager.getUserDetailsPayloadForRequest();
        assertEquals("SDK_HASHED", payload.getString("hashing_mode"));
        JSONObject hashes = payload.getJSONObject("hashes");
        assertEquals(4, hashes.length());
        assertEquals(EMAIL_STD, hashes.getString("em_s256_std"));
        assertEquals(EMAIL_ND, hashes.getString("em_s256_nd"));
        assertEquals(PHONE_E164, hashes.getString("ph_s256_e1"));
        assertEquals(PHONE_DIGITS, hashes.getString("ph_s256_d"));
        // The stored text must equal the returned payload's text, so nothing is added or dropped
        // between the store and the request.
        assertEquals(payload.toString(), stored());
    }

    @Test
    public void preHashedValueIsStoredTrimmedAndLowercasedInPlaceOfTheRawHash() throws Exception {
        SingularUserDetails userDetails = details("jane.doe@example.com", null);
        userDetails.setEmailSTD("  " + PRE_HASHED + " ");
        start(userDetails, null);

        JSONObject payload = manager.getUserDetailsPayloadForRequest();
        assertEquals("DEV_HASHED", payload.getString("hashing_mode"));
        JSONObject hashes = payload.getJSONObject("hashes");
        // Only the two email keys appear, since the phone is null and no other pre-hashed value is
        // set.
        assertEquals(2, hashes.length());
        assertEquals(PRE_HASHED.toLowerCase(), hashes.getString("em_s256_std"));
        // The raw email still fills the no-dots key, so one payload mixes both sources yet reports
        // DEV_HASHED.
        assertEquals(EMAIL_ND, hashes.getString("em_s256_nd"));
    }

    @Test
    public void rejectedValuesAreLeftOutAndWipeThePayloadWhenNothingIsLeft() throws Exception {
        start(details("jane.doe@example.com", null), null);

        // Each value set here fails. The email is itself a 64-hex digest, +1 2345 has five digits
        // against a minimum of six, and abc123 is no digest.
        SingularUserDetails rejected = details(EMAIL_STD, "+1 2345");
        rejected.setPhoneE164("abc123");
        manager.storeUserDetails(rejected);
        // With nothing accepted, the earlier payload is removed rather than kept.
        assertNull(manager.getUserDetailsPayloadForRequest());
        assertNull(stored());
        assertTrue(ShadowLog.getLogsForTag("UserDetailsManager").stream()
                .anyMatch(log -> log.msg.contains("rejected email. value looks hashed")));

        // The email has no @ and is dropped, so the valid phone alone yields its two hashes.
        manager.storeUserDetails(details("jane.doe.example.com", "+1 (555) 010-0200"));
        JSONObject payload = manager.getUserDetailsPayloadForRequest();
        assertEquals("SDK_HASHED", payload.getString("hashing_mode"));
        JSONObject hashes = payload.getJSONObject("hashes");
        assertEquals(2, hashes.length());
        assertFalse(hashes.has("em_s256_std"));
        assertEquals(PHONE_DIGITS, hashes.getString("ph_s256_d"));
    }

    @Test
    public void nullUserDetailsClearThePayload() {
        start(details("jane.doe@example.com", null), null);
        manager.storeUserDetails(null);
        assertNull(manager.getUserDetailsPayloadForRequest());
        // Null details wipe both the returned and the stored payload.
        assertNull(stored());
    }

    @Test
    public void limitDataSharingHoldsThePayloadBackAndTheStoreKeepsIt() {
        start(details("jane.doe@example.com", null), true);
        // Limit data sharing only withholds the payload from requests; the stored copy remains.
        assertNull(manager.getUserDetailsPayloadForRequest());
        assertNotNull(stored());
    }

    private void start(SingularUserDetails userDetails, Boolean limitDataSharing) {
        SingularConfig config = new SingularConfig();
        config.userDetails = userDetails;
        config.limitDataSharing = limitDataSharing;
        SingularInstance.initialize(app, config);
    }

    private static SingularUserDetails details(String email, String phoneNumber) {
        SingularUserDetails userDetails = new SingularUserDetails();
        userDetails.setEmail(email);
        userDetails.setPhoneNumber(phoneNumber);
        return userDetails;
    }

    private String stored() {
        // The same preferences file and key that the manager writes, read without going through
        // the manager.
        return app.getSharedPreferences("singular-pref-session", Context.MODE_PRIVATE)
                .getString("user_details_payload", null);
    }
}
