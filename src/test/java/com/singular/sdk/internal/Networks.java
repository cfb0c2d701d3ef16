/*
 * Builds the network state that tests read through Robolectric's shadow ConnectivityManager. clear
 * drops every network it reports, and add registers one network with its transports and link
 * addresses. Tests call clear first so that only their own networks are seen. Tests that expect
 * the first network to win rely on the order of their add calls.
 */
package com.singular.sdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The device's part: the networks that its ConnectivityManager reports. */
final class Networks {

    private Networks() {
    }

    static void clear(Context context) {
        connectivity(context).clearAllNetworks();
    }

    /** Adds a network with these transports and link addresses, such as "2600:1::1/64". */
    static void add(Context context, int netId, int[] transports, String... linkAddresses) {
        ShadowConnectivityManager connectivity = connectivity(context);
        Network network = ShadowNetwork.newInstance(netId);
        // Registered with no NetworkInfo; capabilities and link properties are attached to it
        // afterwards.
        connectivity.addNetwork(network, null);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        connectivity.setNetworkCapabilities(network, capabilities);
        LinkProperties linkProperties = new LinkProperties();
        for (String address : linkAddresses) {
            // LinkAddress parses address/prefix text, so IPv4 and IPv6 entries can be mixed on one
            // network.
            linkProperties.addLinkAddress(new LinkAddress(address));
        }
        connectivity.setLinkProperties(network, linkProperties);
    }

    private static ShadowConnectivityManager connectivity(Context context) {
        return shadowOf(context.getSystemService(ConnectivityManager.class));
    }
}
