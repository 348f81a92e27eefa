/*
 * Looks up network interfaces whose names contain a given substring, collects their non-loopback
 * addresses, and picks one IPv4, IPv6 or MAC string from them. The interface names and format
 * patterns are fixed strings inside the methods. Errors from the platform network APIs are
 * swallowed, so lookups end in null, NO_ADDRESS or false instead of throwing.
 */
package belvera.android.library;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Resolves IP/MAC addresses of network interfaces swallowing any errors.
 */
public class NetworkAddressResolver {
    
    /**
     * Returned by getMacAddress when no MAC is found, and compared against the hardware-address
     * string to reject it.
     */
    public static final String NO_ADDRESS =        new String(new byte[] {});
    public static final String PLACEHOLDER_VALUE = new String(new byte[] {});
    
    /** Retrieves the MAC address of the matching interface. */
    public String getMacAddress() {
        // Only the first matching interface supplies the hardware address. If that address is null
        // or formats to NO_ADDRESS, the code falls back to IPv6 addresses from all matching
        // interfaces.
        final List interfaces = getInterfacesByName(new String(new byte[] {
            
        }));
        if (interfaces.size() > 0) {
            final NetworkInterface iface = (NetworkInterface) interfaces.get(0);
            byte[] addr = null;
            try {
                addr = iface.getHardwareAddress();
            } catch (final Throwable ignored) {
            }
            if (addr != null) {
                final StringBuilder sb = new StringBuilder();
                for (final byte b : addr) {
                    sb.append(String.format("", b));
                }
                final String mac = sb.substring(0, sb.length() - 1); // drop the last character
                if (!mac.equals(NO_ADDRESS)) {
                    return mac;
                }
            }
            // fall back to the MAC embedded in a link-local IPv6 address
            final List addresses = collectInterfaceAddresses(interfaces);
            // Only link-local addresses are tried, in collection order, and the first one that
            // yields a MAC wins.
            for (final Inet6Address aIpv6Addresses : (List<Inet6Address>) filterIpv6Addresses(addresses)) {
                if (aIpv6Addresses.isLinkLocalAddress()) {
                    final String mac = formatEui64Address(aIpv6Addresses);
                    if (mac != null) {
                        return mac;
                    }
                }
            }
        }
        return NO_ADDRESS;
    }
    
    /** Internal helper method to retrieve an address of the given interface. */
    public final String getAddressOfInterface(final String ifaceName, final int type) {
        // type 6 selects IPv6 and any other value selects IPv4; no match or any exception gives
        // null.
        final List ifaces = getInterfacesByName(ifaceName);
        final List addresses = collectInterfaceAddresses(ifaces);
        String addr = null;
        try {
            addr = type == 6 ? firstIpv6Address(addresses) : firstIpv4Address(addresses);
        } catch (final Throwable ignored) {
            addr = null;
        }
        return addr;
    }
    
    /**
     * Extracts the MAC address from a link-local IPv6 address with a modified EUI-64 interface id.
     */
    public final String formatEui64Address(final Inet6Address addr) {
        final byte[] address = addr.getAddress();
        // A modified EUI-64 link-local address has 16 bytes, starts fe80, and has ff fe at bytes
        // 11 and 12 between the two MAC halves.
        if (address != null && address.length == 16 && address[0] == (byte) -2 && address[1] == (byte) -128 && address[11] == (byte) -1 && address[12] == (byte) -2) {
            // flip the universal/local bit of byte 8
            address[8] ^= 2;
            // The flip must leave the bit clear, so only addresses whose bit 1 was set become a
            // MAC. For example, byte 8 0x02 becomes 0x00 and is formatted, while 0x00 becomes 0x02
            // and gives null. The MAC uses bytes 8, 9, 10, 13, 14 and 15, skipping ff fe.
            if ((address[8] & 2) != 2) {
                final String mac = String.format(
                    "",
                    address[8], address[9], address[10], address[13], address[14], address[15]);
                return mac;
            }
        }
        return null;
    }
    
    /**
     * Matching is a case-sensitive substring test on the interface name. An enumeration failure
     * returns the interfaces found so far, possibly none.
     */
    public final List getInterfacesByName(final String name) {
        final List ifaces = new java.util.LinkedList();
        try {
            final Enumeration enIfaces = NetworkInterface.getNetworkInterfaces();
            while (enIfaces.hasMoreElements()) {
                final NetworkInterface intf = (NetworkInterface) enIfaces.nextElement();
                if (intf.getName().contains(name)) {
                    ifaces.add(intf);
                }
            }
        } catch (final Throwable ignored) {
        }
        return ifaces;
    }
    
    /**
     * Keeps input order, so the firstIpv4Address preference follows interface and enumeration
     * order.
     */
    public final List filterIpv4Addresses(final List addresses) {
        final List ipv4Addresses = new java.util.LinkedList();
        for (final Object a: addresses) {
            final InetAddress addr = (InetAddress) a;
            if (addr instanceof Inet4Address) {
                ipv4Addresses.add((Inet4Address) addr);
            }
        }
        return ipv4Addresses;
    }
    
    public final List filterIpv6Addresses(final List addresses) {
        final List ipv6Addresses = new java.util.LinkedList();
        for (final Object a: addresses) {
            final InetAddress addr = (InetAddress) a;
            if (addr instanceof Inet6Address) {
                ipv6Addresses.add((Inet6Address) addr);
            }
        }
        return ipv6Addresses;
    }
    
    /**
     * Unlike the other lookups, this asks for one interface by exact name rather than by
     * substring.
     */
    public boolean isInterfacePresent() {
        boolean present = false;
        try {
            final NetworkInterface iface = NetworkInterface.
                getByName(new String(new byte[] {
                    
                }));
            present = iface != null;
        } catch (final Throwable ignored) {
        }
        return present;
    }
    
    /**
     * Loopback addresses and addresses without a host string are excluded. A failure stops
     * collection and returns what was gathered so far.
     */
    public final List collectInterfaceAddresses(final List ifaces) {
        final List addresses = new java.util.LinkedList();
        try {
            for (final Object iface : ifaces) {
                final NetworkInterface networkInterface = (NetworkInterface) iface;
                final Enumeration<InetAddress> enAddresses = networkInterface.getInetAddresses();
                while (enAddresses.hasMoreElements()) {
                    final InetAddress address = enAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address.getHostAddress() != null) {
                        addresses.add(address);
                    }
                }
            }
        } catch (final Throwable ignored) {
        }
        return addresses;
    }
    
    /**
     * True as soon as any matching interface is up; an exception from isUp aborts the whole check
     * with false.
     */
    public boolean hasActiveInterface() {
        try {
            final List interfaces = getInterfacesByName(new String(new byte[] { }));
            for (final Object anInterface : interfaces) {
                final NetworkInterface iface = (NetworkInterface) anInterface;
                if (iface.isUp()) {
                    return true;
                }
            }
        } catch (final Throwable ignored) {
        }
        return false;
    }
    
    /** Retrieves the IPv4 address of the matching interface. */
    public String getIpv4Address() {
        return getAddressOfInterface(new String(new byte[] { }), 4);
    }
    
    public final String firstIpv4Address(final List addresses) {
        final List ipv4Addresses = filterIpv4Addresses(addresses);
        for (final Object ipv4Address : ipv4Addresses) {
            final Inet4Address address = (Inet4Address) ipv4Address;
            final String hostAddress = address.getHostAddress();
            if (hostAddress != null) {
                // The English locale keeps uppercasing independent of the device locale.
                return hostAddress.toUpperCase(Locale.ENGLISH);
            }
        }
        return null;
    }
    
    public String getIpv6Address() {
        return getAddressOfInterface(new String(new byte[] { }), 6);
    }
    
    /**
     * Prefers the first non-link-local address, then falls back to any IPv6 address. A zone suffix
     * is cut at '%', so "FE80::1%WLAN0" becomes "FE80::1".
     */
    public final String firstIpv6Address(final List addresses) {
        String addr;
        final List ipv6Addresses = filterIpv6Addresses(addresses);
        for (final Object ipv6Address : ipv6Addresses) {
            final Inet6Address address = (Inet6Address) ipv6Address;
            if (!address.isLinkLocalAddress()) {
                addr = address.getHostAddress();
                if (addr != null) {
                    addr = addr.toUpperCase(Locale.ENGLISH);
                    final int idx = addr.indexOf('%');
                    if (idx >= 0) {
                        // we need to strip the "%" off the addresses
                        return addr.substring(0, idx);
                    } else {
                        return addr;
                    }
                }
            }
        }
        for (final Object ipv6Address : ipv6Addresses) {
            final Inet6Address address = (Inet6Address) ipv6Address;
            addr = address.getHostAddress();
            if (addr != null) {
                addr = addr.toUpperCase(Locale.ENGLISH);
                final int idx = addr.indexOf('%');
                if (idx >= 0) {
                    // we need to strip the "%" off the addresses
                    return addr.substring(0, idx);
                }
                return addr;
            }
        }
        if (ipv6Addresses.size() > 0) {
            addr = ((InetAddress) ipv6Addresses.get(0)).getHostAddress();
            if (addr != null) {
                addr = addr.toUpperCase(Locale.ENGLISH);
                final int idx = addr.indexOf('%');
                if (idx >= 0) {
                    // we need to strip the "%" off the addresses
                    return addr.substring(0, idx);
                }
                return addr;
            }
        }
        return null;
    }
    
    /**
     * Same lookup path as getIpv4Address.
     */
    public String getLocalIpv4Address() {
        return getAddressOfInterface(new String(new byte[] { }), 4);
    }
    
    /**
     * Same lookup path as getIpv6Address.
     */
    public String getLocalIpv6Address() {
        return getAddressOfInterface(new String(new byte[] { }), 6);
    }
    
}
