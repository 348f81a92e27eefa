/*
 * Compares NetworkAddressResolver's IPv4 and IPv6 answers with this machine's non-loopback
 * interface addresses, upper-cased and with any zone suffix removed. If the machine has no address
 * of a kind, the resolver must return null. Otherwise its answer must be one of those addresses
 * and contain no percent sign.
 */
package belvera.android.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

public class NetworkAddressResolverTest {

    @Test
    public void addressesAreThisMachinesUpperCasedWithoutZone() throws Exception {
        final Set<String> ipv4 = new HashSet<>();
        final Set<String> ipv6 = new HashSet<>();
        for (final NetworkInterface iface : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (final InetAddress address : java.util.Collections.list(iface.getInetAddresses())) {
                if (address.isLoopbackAddress()) {
                    continue;
                }
                // Locale.ENGLISH keeps the upper-casing of hex digits independent of the default
                // locale.
                final String text = address.getHostAddress().toUpperCase(Locale.ENGLISH);
                if (address instanceof Inet4Address) {
                    ipv4.add(text);
                } else if (address instanceof Inet6Address) {
                    // Drops a zone part from the IPv6 text; for example, FE80::1%WLAN0 becomes
                    // FE80::1.
                    ipv6.add(text.replaceAll("%.*", ""));
                }
            }
        }
        final NetworkAddressResolver resolver = new NetworkAddressResolver();
        check(ipv4, resolver.getIpv4Address());
        check(ipv6, resolver.getIpv6Address());
    }

    private static void check(final Set<String> held, final String found) {
        if (held.isEmpty()) {
            assertNull(found);
        } else {
            assertTrue(found + " not in " + held, held.contains(found));
            assertFalse(found.contains("%"));
        }
    }
}
