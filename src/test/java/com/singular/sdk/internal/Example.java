package com.singular.sdk.internal;

import static android.net.NetworkCapabilities.TRANSPORT_WIFI;

import android.app.Application;

import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularUserDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, run by {@code mvn -q test -Dtest=Example}: the device has a Wi-Fi
 * network with a global IPv6 address, the app starts the library with the user's email and phone
 * number, and the library's request code reads the address and the stored payload.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Networks.clear(app);
        Networks.add(app, 1, new int[] {TRANSPORT_WIFI}, "fe80::1/64", "2600:1f18:24e6:b900::1/64");

        SingularUserDetails userDetails = new SingularUserDetails();
        userDetails.setEmail("Jane.Doe@example.com");
        userDetails.setPhoneNumber("+1 (555) 010-0200");
        SingularConfig config = new SingularConfig();
        config.userDetails = userDetails;
        SingularInstance.initialize(app, config);

        System.out.println("IPv6 address: " + SingularNetworkInterface.ipv6Address(app));
        System.out.println("User details payload: "
                + UserDetailsManager.getInstance().getUserDetailsPayloadForRequest());
    }
}
