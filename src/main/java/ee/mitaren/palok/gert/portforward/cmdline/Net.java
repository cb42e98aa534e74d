/*
 * Subnet helpers used to find this machine's address on a gateway's network. getPrefixLength turns
 * a dotted mask into a bit count, getNetworkAddress clears the host bits of a raw address,
 * inSameNetwork compares two addresses after masking, and findLocalAddress scans the active,
 * non-loopback interfaces for an IPv4 address that inSameNetwork places in a remote address's
 * network.
 */
package ee.mitaren.palok.gert.portforward.cmdline;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class Net
{
    public static int getPrefixLength(final String subnet)
    {
        int result = 0;
        for (String part : subnet.split("\\."))
        {
            final int octet = Integer.parseInt(part);
            // Cases fall through on purpose, each one adding a single bit
            switch (octet)
            {
                case 0:
                    return result;
                case 128:
                    break;
                case 255:
                    // For 255 the fall-through adds 7 here and the line after the switch adds the
                    // eighth bit, giving 8.
                    result++;
                case 254:
                    result++;
                case 252:
                    result++;
                case 248:
                    result++;
                case 240:
                    result++;
                case 224:
                    result++;
                case 192:
                    result++;
                    break;
                default:
                    return -1;
            }

            // Adds the last bit for every non-zero octet, including 128.
            result++;
        }

        return result;
    }

    /**
     * Returns the first IPv4 address, in enumeration order, that shares the remote address's
     * network under the given prefix, or null when none does or the interfaces cannot be listed.
     * Interfaces whose loopback or up state cannot be read are skipped.
     */
    public static InetAddress findLocalAddress(final InetAddress remote, final int prefixLength)
    {
        Enumeration<NetworkInterface> networkInterfaces = null;
        try
        {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e)
        {
            return null;
        }

        while (networkInterfaces.hasMoreElements())
        {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            try
            {
                if (networkInterface.isLoopback() || !networkInterface.isUp())
                {
                    continue;
                }
            }
            catch (SocketException e)
            {
                continue;
            }

            while (inetAddresses.hasMoreElements())
            {
                InetAddress inetAddress = inetAddresses.nextElement();

                if (inetAddress instanceof Inet4Address && inSameNetwork(inetAddress, remote, prefixLength))
                {
                    return inetAddress;
                }
            }
        }

        return null;
    }


    public static byte[] getNetworkAddress(final byte[] address, final int prefixLength)
    {
        byte[] result = Arrays.copyOf(address, address.length);
        for (int i = 0; i < result.length; ++i)
        {
            if (prefixLength < (i + 1) * 8)
            {
                // Keeps the high bits of the partial byte and clears every byte after it.
                result[i] &= ~(0xFF >> Math.max(0, prefixLength - i * 8));
            }
        }
        return result;
    }

    /**
     * The loop runs over the first address's bytes, so both addresses are expected to have the
     * same length; for IPv4 that is 4 bytes each.
     */
    public static boolean inSameNetwork(final InetAddress host1, final InetAddress host2,
                                        final int prefixLength)
    {
        byte[] network1 = getNetworkAddress(host1.getAddress(), prefixLength);
        byte[] network2 = getNetworkAddress(host2.getAddress(), prefixLength);
        for (int i = 0; i < network1.length; ++i)
        {
            if (network1[i] != network2[i])
            {
                return false;
            }
        }

        return true;
    }
}
