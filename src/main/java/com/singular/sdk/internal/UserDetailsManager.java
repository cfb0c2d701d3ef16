/*
 * Turns user details into a map of field keys to hash strings and saves it as one JSON string
 * under "user_details_payload" in the session data store. It then hands that payload back as a
 * JSONObject for outgoing requests. Writes run from applyFromSingularConfig through
 * storeUserDetails, where collectRawHashes and collectManualHashes fill one shared map that
 * persistUserDetailsPayload stores. Reads go through getUserDetailsPayloadForRequest, which loads
 * the store into an in-memory cache once. The singleton's synchronized methods guard
 * cachedPayloadJson and cacheLoaded, which must always match the store.
 */
package com.singular.sdk.internal;

import android.content.Context;

import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularUserDetails;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Middleman between user-supplied PII and the HTTP layer.
 *
 * Three storage modes:
 * <ul>
 *   <li><b>clear</b> – remove everything</li>
 *   <li><b>pre-hashed</b> – validate, store trimmed and lowercased</li>
 *   <li><b>raw</b> – validate + normalise + SHA-256 in app</li>
 * </ul>
 */
class UserDetailsManager {

    private static final SingularLog logger = SingularLog.getLogger(UserDetailsManager.class.getSimpleName());
    /**
     * Volatile so double-checked locking in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile UserDetailsManager instance;

    /**
     * Holds the last known payload text, and null when nothing usable is stored.
     */
    private String cachedPayloadJson;
    /**
     * Stays false until the first load, write or clear. A null cache with this flag true means
     * nothing is stored, not that nothing has been read yet.
     */
    private boolean cacheLoaded;

    public static UserDetailsManager getInstance() {
        // The unlocked check is the fast path, and the second check under the lock stops two
        // racing threads from both creating an instance.
        if (instance == null) {
            synchronized (UserDetailsManager.class) {
                if (instance == null) {
                    instance = new UserDetailsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads user details from {@link SingularConfig} and applies them.
     */
    public void applyFromSingularConfig(SingularConfig singularConfig) {
        if (singularConfig == null) {
            logger.debug("applyFromSingularConfig: SingularConfig is null, nothing to apply");
            return;
        }

        if (singularConfig.userDetails == null) {
            logger.debug("applyFromSingularConfig: no user details set on SingularConfig, nothing to apply");
            return;
        }

        storeUserDetails(singularConfig.userDetails);
    }

    /**
     * Routes user details: null → clear; pre-hashed fields → store as-is;
     * raw fields → validate + normalise + SHA-256. Both modes can coexist.
     */
    public void storeUserDetails(SingularUserDetails userDetails) {
        // A null argument wipes the stored payload instead of leaving the old one in place.
        if (userDetails == null) {
            clearUserDetailsPayload();
            return;
        }

        // Raw hashes go in first and pre-hashed ones after, so a later put with the same key
        // replaces the earlier value.
        Map<String, String> hashes = new LinkedHashMap<>();

        collectRawHashes(userDetails, hashes);
        boolean hasPreHashed = collectManualHashes(userDetails, hashes);

        // One accepted pre-hashed value is enough for DEV_HASHED, even next to raw hashes. For
        // example, a valid raw email plus a valid getEmailSTD value gives DEV_HASHED.
        UserDetailsUtils.HashingMode hashingMode = hasPreHashed
                ? UserDetailsUtils.HashingMode.DEV_HASHED
                : UserDetailsUtils.HashingMode.SDK_HASHED;

        persistUserDetailsPayload(hashes, hashingMode);
    }

    /** Raw PII: validate, normalise, SHA-256. Rejects pre-hashed input. */
    private void collectRawHashes(SingularUserDetails userDetails, Map<String, String> hashes) {
        // Only values that pass validation are copied here, so normalize never sees rejected
        // input.
        SingularUserDetails processed = new SingularUserDetails();

        String email = userDetails.getEmail();
        if (!Utils.isEmptyOrNull(email)) {
            // The hashed-looking check runs before the format check, so an already-hashed value is
            // never hashed again.
            if (UserDetailsUtils.isUserDetailsValueHashed(email)) {
                logger.error("setUserDetails: rejected email. value looks hashed. use the pre-hashed email setters instead");
            } else if (UserDetailsUtils.isValidRawEmail(email)) {
                processed.setEmail(email);
            } else {
                logger.error("setUserDetails: rejected email. not a valid email address");
            }
        }

        String phone = userDetails.getPhoneNumber();
        if (!Utils.isEmptyOrNull(phone)) {
            if (UserDetailsUtils.isUserDetailsValueHashed(phone)) {
                logger.error("setUserDetails: rejected phone. value looks hashed. use the pre-hashed phone setters instead");
            } else if (UserDetailsUtils.isValidRawPhone(phone)) {
                processed.setPhoneNumber(phone);
            } else {
                logger.error("setUserDetails: rejected phone. has fewer than 6 digits");
            }
        }

        Map<String, String> normalized = UserDetailsUtils.normalize(processed);
        for (Map.Entry<String, String> entry : normalized.entrySet()) {
            // A null or empty hash adds no key, so a failed hash leaves the field out.
            String hash = UserDetailsUtils.sha256Hex(entry.getValue());
            if (!Utils.isEmptyOrNull(hash)) {
                hashes.put(entry.getKey(), hash);
            }
        }
    }

    /** Pre-hashed PII: validate, store trimmed and lowercased. Returns whether any value was added. */
    private boolean collectManualHashes(SingularUserDetails userDetails, Map<String, String> hashes) {
        boolean hasPreHashed = false;
        // Uses |= instead of || so every getter is evaluated and all valid values are stored, even
        // after one has already returned true.
        hasPreHashed |= addManualHash(hashes, "em_s256_std",  userDetails.getEmailSTD());
        hasPreHashed |= addManualHash(hashes, "em_s256_nd",   userDetails.getEmailNoDots());
        hasPreHashed |= addManualHash(hashes, "ph_s256_e1",   userDetails.getPhoneE164());
        hasPreHashed |= addManualHash(hashes, "ph_s256_d",    userDetails.getPhoneDigits());
        return hasPreHashed;
    }

    private boolean addManualHash(Map<String, String> hashes, String key, String value) {
        // Empty or invalid values are skipped and don't count toward hasPreHashed.
        if (Utils.isEmptyOrNull(value)) return false;
        if (!UserDetailsUtils.isValidHashedValue(value)) {
            logger.debug("setUserDetails: rejected pre-hashed value for '" + key + "'");
            return false;
        }
        // Trimming and lowercasing with Locale.ROOT make equal hashes stored in any case or locale
        // identical, so " ABC " becomes "abc".
        hashes.put(key, value.trim().toLowerCase(Locale.ROOT));
        return true;
    }

    public synchronized void clearUserDetailsPayload() {
        try {
            SingularDataStore dataStore = getDataStore();
            if (dataStore != null) {
                // If no store is available, only the in-memory cache is reset.
                dataStore.remove("user_details_payload");
            }
            this.cachedPayloadJson = null;
            // Marked as loaded so the next read trusts the empty cache instead of going back to
            // the store.
            this.cacheLoaded = true;
        } catch (Throwable t) {
            logger.error("clearUserDetailsPayload failed", t);
        }
    }

    /** Returns persisted payload, or null. Honours limitDataSharing gate. */
    synchronized JSONObject getUserDetailsPayloadForRequest() {
        try {
            // Boolean.TRUE.equals treats a null result (no SDK instance) as not limited. The
            // stored payload is only held back, not deleted.
            if (Boolean.TRUE.equals(limitDataSharing())) {
                return null;
            }
            if (!cacheLoaded) {
                loadPayloadIntoCache();
            }
            // A new JSONObject is built on each call, so a caller that changes it can't alter the
            // cached text.
            return Utils.isEmptyOrNull(cachedPayloadJson) ? null : new JSONObject(cachedPayloadJson);
        } catch (Throwable t) {
            logger.error("Failed to read user details payload for request", t);
            return null;
        }
    }

    /** Loads and validates the persisted blob into cache; clears it if malformed. */
    private synchronized void loadPayloadIntoCache() {
        // Marked as loaded before reading, so a missing store or bad blob is not retried on every
        // request. Only a later write or clear refreshes the cache.
        cachedPayloadJson = null;
        cacheLoaded = true;

        SingularDataStore dataStore = getDataStore();
        if (dataStore == null) {
            return;
        }

        String payloadJson = dataStore.getString("user_details_payload", null);
        if (Utils.isEmptyOrNull(payloadJson)) {
            return;
        }

        try {
            // A payload that UserDetailsUtils judges empty stays in the store but is never cached
            // or sent.
            if (!UserDetailsUtils.isUserDetailsPayloadEmpty(new JSONObject(payloadJson))) {
                cachedPayloadJson = payloadJson;
            }
        } catch (Throwable t) {
            logger.error("user details payload could not be parsed; clearing stale blob.", t);
            // Removing the unparsable blob keeps it from failing again on later loads.
            dataStore.remove("user_details_payload");
        }
    }

    private synchronized void persistUserDetailsPayload(Map<String, String> hashes,
                                                        UserDetailsUtils.HashingMode hashingMode) {
        try {
            SingularDataStore dataStore = getDataStore();
            if (dataStore == null) {
                logger.error("user details not stored; SDK context unavailable.");
                return;
            }

            // A call where every value was rejected still wipes the previous payload. The nested
            // synchronized call is allowed because Java monitors are reentrant.
            if (hashes.isEmpty()) {
                clearUserDetailsPayload();
                logger.debug("No valid user details to store; cleared existing user details payload.");
                return;
            }

            String payloadJson = UserDetailsUtils.buildUserDetailsPayloadJson(hashes, hashingMode).toString();
            dataStore.putString("user_details_payload", payloadJson);
            // The cache is updated only after putString returns without throwing, so a failed
            // write leaves the old cache in place.
            this.cachedPayloadJson = payloadJson;
            this.cacheLoaded = true;
        } catch (Throwable t) {
            logger.error("Failed to persist user details payload", t);
        }
    }

    /**
     * Resolved fresh on each call, and it returns null until SingularInstance has a context.
     */
    SingularDataStore getDataStore() {
        SingularInstance instance = SingularInstance.getInstance();
        Context context = instance == null ? null : instance.getContext();
        if (context == null) {
            return null;
        }
        return SingularDataStore.get(context, "singular-pref-session");
    }

    /**
     * Three-valued: null when no SDK instance exists, otherwise the instance's own setting.
     */
    Boolean limitDataSharing() {
        SingularInstance instance = SingularInstance.getInstance();
        return instance == null ? null : instance.getLimitDataSharing();
    }
}
