/*
 * Checks Net's two helpers: getPrefixLength turns a dotted mask into its count of leading one
 * bits, or -1 when the ones aren't contiguous, and inSameNetwork compares two addresses only over
 * the given prefix length.
 */
package ee.mitaren.palok.gert.portforward.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

public class NetTest
{
    @Test
    public void prefixLengthCountsTheHighBitsOfEachOctet()
    {
        assertEquals(24, Net.getPrefixLength("255.255.255.0"));
        assertEquals(25, Net.getPrefixLength("255.255.255.128"));
        assertEquals(20, Net.getPrefixLength("255.255.240.0"));
        // The final octet's low bit is set after zero bits, so this is no valid mask.
        assertEquals(-1, Net.getPrefixLength("255.255.255.1"));
    }

    @Test
    public void sameNetworkComparesOnlyThePrefix() throws UnknownHostException
    {
        assertTrue(Net.inSameNetwork(address("10.77.0.1"), address("10.77.5.9"), 16));
        assertFalse(Net.inSameNetwork(address("10.77.0.1"), address("10.78.0.1"), 16));
        assertTrue(Net.inSameNetwork(address("10.77.0.1"), address("10.77.0.3"), 25));
        // 129 is 10000001 and the 25th bit is that octet's top bit, which differs from 1; 3 is
        // 00000011 and differs only below it.
        assertFalse(Net.inSameNetwork(address("10.77.0.1"), address("10.77.0.129"), 25));
    }

    private static InetAddress address(final String literal) throws UnknownHostException
    {
        return InetAddress.getByName(literal);
    }
}
