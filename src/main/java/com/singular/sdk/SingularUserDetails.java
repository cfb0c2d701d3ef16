package com.singular.sdk;

/**
 * User details: the raw email and phone number, which the library hashes, and values that the
 * app has already hashed with SHA-256.
 */
public class SingularUserDetails {

    private String email;
    private String phoneNumber;
    private String emailSTD;
    private String emailNoDots;
    private String phoneE164;
    private String phoneDigits;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** SHA-256 of the email trimmed and lowercased. */
    public String getEmailSTD() {
        return emailSTD;
    }

    public void setEmailSTD(String emailSTD) {
        this.emailSTD = emailSTD;
    }

    /** SHA-256 of the email trimmed and lowercased, without the dots before the @. */
    public String getEmailNoDots() {
        return emailNoDots;
    }

    public void setEmailNoDots(String emailNoDots) {
        this.emailNoDots = emailNoDots;
    }

    /** SHA-256 of the phone number in E.164 form. */
    public String getPhoneE164() {
        return phoneE164;
    }

    public void setPhoneE164(String phoneE164) {
        this.phoneE164 = phoneE164;
    }

    /** SHA-256 of the phone number's digits. */
    public String getPhoneDigits() {
        return phoneDigits;
    }

    public void setPhoneDigits(String phoneDigits) {
        this.phoneDigits = phoneDigits;
    }
}
