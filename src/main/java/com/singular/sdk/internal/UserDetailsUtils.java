package com.singular.sdk.internal;

import com.singular.sdk.SingularUserDetails;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules of user details: which values are accepted, how raw ones are normalised and hashed,
 * and the form of the stored payload.
 */
final class UserDetailsUtils {

    enum HashingMode { DEV_HASHED, SDK_HASHED }

    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-fA-F]{64}");
    // Text on both sides of one @, a dot in the domain, no spaces.
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PHONE_DIGITS = 6;

    private UserDetailsUtils() {
    }

    /** Whether a raw value looks like a SHA-256 hex digest. */
    static boolean isUserDetailsValueHashed(String value) {
        return isValidHashedValue(value);
    }

    /** A SHA-256 hex digest: 64 hex digits once trimmed, in either case. */
    static boolean isValidHashedValue(String value) {
        return value != null && SHA256_HEX.matcher(value.trim()).matches();
    }

    static boolean isValidRawEmail(String email) {
        return EMAIL.matcher(email.trim()).matches();
    }

    static boolean isValidRawPhone(String phone) {
        return digitsOf(phone).length() >= MIN_PHONE_DIGITS;
    }

    /**
     * Maps the payload key of each normalised form of the raw email and phone to that form, under
     * the keys of the pre-hashed values.
     */
    static Map<String, String> normalize(SingularUserDetails userDetails) {
        Map<String, String> normalized = new LinkedHashMap<>();
        String email = userDetails.getEmail();
        if (email != null) {
            String standard = email.trim().toLowerCase(Locale.ROOT);
            int at = standard.indexOf('@');
            normalized.put("em_s256_std", standard);
            normalized.put("em_s256_nd", standard.substring(0, at).replace(".", "") + standard.substring(at));
        }
        String phone = userDetails.getPhoneNumber();
        if (phone != null) {
            String digits = digitsOf(phone);
            normalized.put("ph_s256_e1", "+" + digits);
            normalized.put("ph_s256_d", digits);
        }
        return normalized;
    }

    /** The lowercase hex SHA-256 of the value's UTF-8 bytes, or null when hashing fails. */
    static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    static JSONObject buildUserDetailsPayloadJson(Map<String, String> hashes, HashingMode hashingMode)
            throws JSONException {
        return new JSONObject()
                .put("hashing_mode", hashingMode.name())
                .put("hashes", new JSONObject(hashes));
    }

    static boolean isUserDetailsPayloadEmpty(JSONObject payload) {
        JSONObject hashes = payload.optJSONObject("hashes");
        return hashes == null || hashes.length() == 0;
    }

    private static String digitsOf(String value) {
        return value.replaceAll("\\D", "");
    }
}
