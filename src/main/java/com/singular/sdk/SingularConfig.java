package com.singular.sdk;

/**
 * What an app hands to the library's start.
 */
public class SingularConfig {

    /** User details to store hashed; null leaves the stored ones as they are. */
    public SingularUserDetails userDetails;

    /** The app's limit-data-sharing setting; while true, user details are held back from requests. */
    public Boolean limitDataSharing;
}
