/*
 * Runs the command-line program in-process through run(), which swaps System.out and System.err
 * for buffers and returns both texts, and checks what it prints against a gateway process started
 * from stubs/Gateway.java. startGateway launches that process and waits for its one ready line,
 * whose fields the tests pass on: index 1 is the search address for -a, index 3 the description
 * URL for -d and index 5 the router. @BeforeClass starts one gateway shared by every test, so its
 * mapping table lives for the whole class. Each test therefore uses its own port, 7001 to 7005, so
 * its mappings don't collide in whatever order JUnit runs them.
 */
package ee.mitaren.palok.gert.portforward.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cybergarage.net.HostInterface;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Main.main as the command line does, against the gateway stand-in in stubs/.
 */
public class MainTest
{
    /**
     * Every gateway process this class starts, including the second one in the wildcard test, so
     * that stopGateways can destroy each of them once the class ends.
     */
    private static final List<Process> GATEWAYS = new ArrayList<Process>();
    /** The stand-in's ready line: SSDP, its address, LOCATION, its description URL, LAN, its router. */
    private static String[] gateway;

    @BeforeClass
    public static void startGateway() throws IOException
    {
        // Discovery searches from loopback alone, so the stand-in answers only there.
        HostInterface.setInterface("127.0.0.1");
        // Port 0 lets the gateway take any free port, so the tests read the real search address
        // from the ready line rather than assuming 1900.
        gateway = startGateway("--ssdp", "127.0.0.1:0");
    }

    @AfterClass
    public static void stopGateways()
    {
        for (Process process : GATEWAYS)
        {
            process.destroy();
        }
        HostInterface.setInterface("");
    }

    @Test
    public void helpPrintsEveryOption()
    {
        final String out = run("-h")[0];
        assertTrue(out.startsWith("usage: portforward"));
        for (String option : new String[] { "-h,--help", "-m,--multicast", "--link-local", "--site-local",
                "--global", "-a,--address <address>", "-d,--device <url>", "-i,--internal <address>",
                "-e,--external <address>", "-r,--remove", "-u,--udp", "-t,--tcp", "-l,--list" })
        {
            assertTrue(option, out.contains(option));
        }
        assertTrue(out.contains("global scope discovery") && out.contains("Same as -a [FF0E::C]:1900"));
    }

    @Test
    public void argumentErrorsPrintTheMessageAndUsageOnly()
    {
        // Each row is the expected first stderr line followed by the arguments that provoke it; in
        // the last row -a is given only a port.
        final String[][] cases = {
            { "Either internal or external port must be specified", "-t" },
            { "Either TCP or UDP protocol must be specified", "-i", "8080" },
            { "Missing host part for -a", "-a", "1901", "-i", "8080", "-t" },
        };
        for (String[] error : cases)
        {
            final String[] output = run(Arrays.copyOfRange(error, 1, error.length));
            // An argument error prints nothing to stdout, and stderr starts with the message, with
            // the usage on the very next line.
            assertEquals("", output[0]);
            assertTrue(output[1], output[1].startsWith(error[0] + System.lineSeparator() + "usage: portforward"));
        }
    }

    @Test
    public void addListAndRemoveThroughTheDescription()
    {
        final String location = gateway[3];
        // -e names only the external host, so the expected external port is the internal one,
        // 7001; -t and -u together give one add per protocol.
        String out = run("-d", location, "-i", "127.0.0.1:7001", "-e", "127.0.0.2", "-t", "-u")[0];
        assertEquals("OK ADD TCP 127.0.0.2:7001 127.0.0.1:7001" + System.lineSeparator() +
                "OK ADD UDP 127.0.0.2:7001 127.0.0.1:7001" + System.lineSeparator(), out);

        // Other tests add to the same table, so the listing is checked with contains rather than
        // an exact match.
        out = run("-d", location, "-l")[0];
        assertTrue(out, out.contains("ENABLED TCP 127.0.0.2:7001 127.0.0.1:7001"));
        assertTrue(out, out.contains("ENABLED UDP 127.0.0.2:7001 127.0.0.1:7001"));

        // Removing with -u alone deletes only the UDP entry; the TCP entry from the add above
        // stays in the table.
        assertEquals("OK REMOVE UDP 127.0.0.2:7001" + System.lineSeparator(),
                run("-d", location, "-e", "127.0.0.2:7001", "-r", "-u")[0]);
        // The second remove finds no entry, so the gateway answers fault 714, and stderr names the
        // device and that status.
        final String[] again = run("-d", location, "-e", "127.0.0.2:7001", "-r", "-u");
        assertEquals("FAIL REMOVE UDP 127.0.0.2:7001" + System.lineSeparator(), again[0]);
        assertTrue(again[1], again[1].contains("Device: Gateway stand-in"));
        assertTrue(again[1], again[1].contains("Status: 714 NoSuchEntryInArray"));
    }

    @Test
    public void addOfATakenPortForAnotherClientFails()
    {
        run("-d", gateway[3], "-i", "127.0.0.1:7002", "-e", "127.0.0.2", "-t");
        // Same -e host, port 7002 and protocol as the add above but a different internal client,
        // so the gateway finds the existing entry and refuses with 718.
        final String[] output = run("-d", gateway[3], "-i", "127.0.0.3:7002", "-e", "127.0.0.2", "-t");
        assertEquals("FAIL ADD TCP 127.0.0.2:7002 127.0.0.3:7002" + System.lineSeparator(), output[0]);
        assertTrue(output[1], output[1].contains("Status: 718 ConflictInMappingEntry"));
    }

    @Test
    public void descriptionThatNothingServesIsReported() throws IOException
    {
        // freePort has already closed its socket, so nothing serves this URL and fetching the
        // description fails; the error goes to stdout.
        final String location = "http://127.0.0.1:" + freePort() + "/desc.xml";
        assertEquals("Error: Unable to parse description for " + location + System.lineSeparator(),
                run("-d", location, "-l")[0]);
    }

    @Test(timeout = 30000)
    public void discoveryPrintsEachGatewayOnce()
    {
        assertTrue(run("-a", gateway[1], "-i", "127.0.0.1:7003", "-e", "127.0.0.2", "-t")[0]
                .contains("OK ADD TCP 127.0.0.2:7003 127.0.0.1:7003"));
        final String out = run("-a", gateway[1], "-l")[0];
        // Splitting with limit -1 keeps empty trailing pieces, so one occurrence of the LOCATION
        // line gives two pieces and a count of 1.
        assertEquals(out, 1, out.split("LOCATION " + gateway[3], -1).length - 1);
        assertTrue(out, out.contains("ENABLED TCP 127.0.0.2:7003 127.0.0.1:7003"));
    }

    @Test(timeout = 30000)
    public void searchThatNothingAnswersWarnsAndEnds() throws IOException, InterruptedException
    {
        final DatagramSocket silent = new DatagramSocket(0);
        try
        {
            final String[] output = run("-a", "127.0.0.1:" + silent.getLocalPort(), "-l");
            assertFalse(output[0], output[0].contains("LOCATION"));
            assertTrue(output[1], output[1].contains("Warning: No devices discovered"));
        }
        finally
        {
            silent.close();
        }
        // The search sockets are closed, so their threads end and the program can exit.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().startsWith("Cyber.SSDPSearchResponseSocket"))
            {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void addWithoutInternalHostUsesTheLocalAddressOnTheGatewayLan()
    {
        final String out = run("-d", gateway[3], "-i", "7004", "-t")[0];
        assertEquals("OK ADD TCP 203.0.113.1:7004 " + gateway[5] + ":7004" + System.lineSeparator(), out);
    }

    @Test
    public void gatewayLanWithNoLocalAddressFallsBackToTheWildcard() throws IOException
    {
        final String[] foreign = startGateway("--ssdp", "127.0.0.1:0", "--router", "198.51.100.1",
                "--mask", "255.255.255.0");
        final String[] output = run("-d", foreign[3], "-i", "7005", "-t");
        assertEquals("OK ADD TCP 203.0.113.1:7005 :7005" + System.lineSeparator(), output[0]);
        assertTrue(output[1], output[1].contains("Warning: Failed to find local address for network having " +
                "gateway 198.51.100.1, mask 255.255.255.0"));
        assertTrue(output[1], output[1].contains("Warning: Using wildcard internal host"));
    }

    /** Starts the stand-in as the README does and returns its ready line, split at spaces. */
    private static String[] startGateway(final String... settings) throws IOException
    {
        final List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/Gateway.java"));
        command.addAll(Arrays.asList(settings));
        // stderr is merged into stdout so that a startup failure's text shows up in the ready-line
        // assertion message.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        GATEWAYS.add(process);
        // Blocks until the gateway prints its ready line, which it does only after its search
        // socket and HTTP server are open; null means the process ended first.
        final String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue(ready, ready != null && ready.startsWith("SSDP "));
        return ready.split(" ");
    }

    private static int freePort() throws IOException
    {
        // Binds any free port and closes it at once, so the returned port has nothing listening.
        final ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Runs the program and returns what it printed to stdout and stderr. */
    private static String[] run(final String... args)
    {
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Both streams are restored in finally, so an exception from main doesn't leave later
        // output captured.
        System.setOut(new PrintStream(stdout, true));
        System.setErr(new PrintStream(stderr, true));
        try
        {
            Main.main(args);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { stdout.toString(), stderr.toString() };
    }
}
