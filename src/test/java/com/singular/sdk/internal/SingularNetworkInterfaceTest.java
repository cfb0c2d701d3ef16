/*
 * Tests how SingularNetworkInterface.ipv6Address picks an address: which transport is preferred,
 * that the first usable address of the first network with one wins, null results, the error code
 * on failure, and the ranges isUsableIpv6Address accepts. Each test starts from an empty network
 * list. Expected addresses are in uncompressed text form, so 2600:1::1 is written
 * 2600:1:0:0:0:0:0:1.
 */
package com.singular.sdk.internal;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SingularNetworkInterfaceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Networks.clear(app);
    }

    @Test
    public void wifiIsPreferredOverCellularAndVpnIsNeverUsed() {
        Networks.add(app, 1, new int[] {TRANSPORT_CELLULAR}, "2600:1::1/64");
        Networks.add(app, 2, new int[] {TRANSPORT_WIFI, TRANSPORT_VPN}, "2600:2::1/64");
        Networks.add(app, 3, new int[] {TRANSPORT_ETHERNET}, "2600:3::1/64");
        // Network 2 is Wi-Fi but also VPN, so it is passed over, and the cellular address is
        // expected rather than Ethernet's.
        assertEquals("2600:1:0:0:0:0:0:1", SingularNetworkInterface.ipv6Address(app));

        Networks.add(app, 4, new int[] {TRANSPORT_WIFI}, "2600:4::1/64");
        // Once a Wi-Fi network without VPN exists, its address is expected over cellular.
        assertEquals("2600:4:0:0:0:0:0:1", SingularNetworkInterface.ipv6Address(app));
    }

    @Test
    public void firstUsableAddressOfFirstNetworkWithOneWins() {
        Networks.add(app, 1, new int[] {TRANSPORT_WIFI}, "fe80::1/64", "2001:db8::1/64");
        Networks.add(app, 2, new int[] {TRANSPORT_WIFI}, "192.0.2.1/24", "fe80::2/64", "2600:2::1/64", "2600:2::2/64");
        Networks.add(app, 3, new int[] {TRANSPORT_WIFI}, "2600:3::1/64");
        // Network 1 offers only link-local and 2001:db8 addresses. In network 2 the IPv4 and
        // link-local entries are skipped, and 2600:2::1 comes before 2600:2::2. Network 3 is never
        // reached.
        assertEquals("2600:2:0:0:0:0:0:1", SingularNetworkInterface.ipv6Address(app));
    }

    @Test
    public void nullWithoutContextOrUsableAddress() {
        assertNull(SingularNetworkInterface.ipv6Address(null));
        assertNull(SingularNetworkInterface.ipv6Address(app));
        Networks.add(app, 1, new int[] {TRANSPORT_WIFI}, "fe80::1/64", "fd00::1/64", "3fff::1/64");
        // A link-local address, a unique-local address and one inside the 3fff::/20 block still
        // leave no usable address.
        assertNull(SingularNetworkInterface.ipv6Address(app));
    }

    @Test
    public void failureCollectsErrorAndGivesNull() {
        ContextWrapper broken = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Every system-service lookup throws, which forces the failure path.
                throw new IllegalStateException("no services");
            }
        };
        assertNull(SingularNetworkInterface.ipv6Address(broken));
        // collectError logs under SingularInstance's tag, so the code e183 is looked for there.
        assertTrue(ShadowLog.getLogsForTag("SingularInstance").stream()
                .anyMatch(log -> log.msg.contains("e183")));
    }

    @Test
    public void usableAddressesLieInGlobalUnicastOutsideNonDeviceRanges() throws Exception {
        // The entries sit just inside or just outside the edges of the ranges. 2000::/3 runs from
        // 2000:: to 3fff:ffff:..., 2001::/23 ends at 2001:1ff:ffff:..., 2001:db8::/32 spans
        // 2001:db8:: to 2001:db8:ffff:..., and 3fff::/20 ends at 3fff:fff:ffff:.... Only addresses
        // in 2000::/3 that fall outside the other three are expected usable.
        String[] usable = {"2000::", "3fff:1000::", "2001:200::", "2001:db7:ffff::", "2001:db9::"};
        String[] unusable = {"1fff:ffff:ffff:ffff:ffff:ffff:ffff:ffff", "4000::", "2001::",
                "2001:1ff:ffff:ffff:ffff:ffff:ffff:ffff", "2001:db8::", "2001:db8:ffff::",
                "3fff::", "3fff:fff:ffff:ffff:ffff:ffff:ffff:ffff"};
        for (String address : usable) {
            assertTrue(address, SingularNetworkInterface.isUsableIpv6Address(InetAddress.getByName(address).getAddress()));
        }
        for (String address : unusable) {
            assertFalse(address, SingularNetworkInterface.isUsableIpv6Address(InetAddress.getByName(address).getAddress()));
        }
        // A four-byte array, the length of an IPv4 address, is rejected, and so is null.
        assertFalse(SingularNetworkInterface.isUsableIpv6Address(new byte[] {0x20, 0, 0, 1}));
        assertFalse(SingularNetworkInterface.isUsableIpv6Address(null));
    }
}
