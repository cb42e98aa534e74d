/*
 * Runs the command line tool: parses arguments, finds UPnP gateway description URLs through SSDP
 * search or takes one given with -d, and then drives the WANIPConnection service of each gateway.
 * Control flows main → doDiscovery (optional) → doDescription → doControl, which either lists
 * mappings or adds or removes one mapping per chosen protocol. Discovery gathers LOCATION values
 * in a set that the SSDP response listener fills; description parsing walks InternetGatewayDevice
 * → WANDevice → WANConnectionDevice → WANIPConnection, and any step that finds nothing skips that
 * gateway with a warning. Results go to standard output and warnings to standard error.
 */
package ee.mitaren.palok.gert.portforward.cmdline;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocket;
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocketList;

public class Main
{
    private static final String INTERNET_GATEWAY_DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    /**
     * Sent as the search wait time for multicast searches, and also used as the number of search
     * requests sent and the seconds waited for answers.
     */
    private static final int MX = 3;

    /**
     * The help option is checked before Arguments is built, so -h works even when the required
     * port or protocol options are missing. If neither a device URL nor a discovery host results,
     * nothing further happens.
     */
    public static void main(final String[] args)
    {
        Options options = Arguments.build();
        Parser parser = new PosixParser();
        Arguments arguments;
        try
        {
            CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption('h'))
            {
                Help.print(System.out, options);
                return;
            }

            arguments = new Arguments(cmd, options, System.out);
        }
        catch (ParseException e)
        {
            System.err.println(e.getMessage());
            Help.print(System.err, options);
            return;
        }

        if (arguments.getDevice() != null)
        {
            doDescription(arguments);
        }
        else if (arguments.getHost() != null)
        {
            doDiscovery(arguments);
        }
    }

    /**
     * Sends SSDP searches for InternetGatewayDevice to the chosen address and collects distinct
     * LOCATION URLs from the answers. A multicast address waits a fixed MX seconds for all
     * gateways; a unicast address waits at most one second, ending early at the first matching
     * answer. The collected URLs then go to doDescription, even when none were found.
     */
    private static void doDiscovery(final Arguments arguments)
    {
        final ControlPoint cp = new ControlPoint();

        final String host = arguments.getHost();
        final int port = arguments.getPort();
        final InetAddress addr;
        try
        {
            addr = InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        SSDPSearchResponseSocketList list = new SSDPSearchResponseSocketList(null);
        // MX is only sent for multicast searches; unicast searches wait for the first answer instead
        final Integer mx = addr.isMulticastAddress() ? MX : null;
        // A unicast request still carries a wait time of 1, since the request constructor takes an
        // int.
        final SSDPSearchRequest request = new SSDPSearchRequest(INTERNET_GATEWAY_DEVICE, mx != null ? mx : 1);
        request.setHost(host, port);
        // Synchronized because the listener adds to it from response handling while this thread
        // later reads it.
        final Set<String> locations = Collections.synchronizedSet(new HashSet<String>());
        final CountDownLatch unicastComplete = new CountDownLatch(1);
        cp.addSearchResponseListener(new SearchResponseListener()
        {
            @Override
            public void deviceSearchResponseReceived(final SSDPPacket ssdpPacket)
            {
                // Answers for other search targets are ignored; repeated answers from the same
                // gateway are printed once because the set rejects duplicates.
                if (INTERNET_GATEWAY_DEVICE.equals(ssdpPacket.getST()))
                {
                    String location = ssdpPacket.getLocation();
                    if (locations.add(location))
                    {
                        System.out.println("LOCATION " + location);
                    }
                    if (mx == null)
                    {
                        unicastComplete.countDown();
                    }
                }
            }
        });
        // The listener is registered and the response sockets started before any request is sent,
        // so early answers are not missed.
        list.open(0);
        list.setControlPoint(cp);
        list.start();
        // Sends the request MX (3) times through each socket, with a random pause of 1 to 300 ms
        // between rounds.
        post(list, host, port, request, MX, 300);
        if (mx != null)
        {
            try
            {
                // Waits 3 × 1000 = 3000 ms for multicast answers.
                Thread.sleep(mx * 1000);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        else
        {
            try
            {
                // Waits at most one second; a timeout is not an error, it only leaves the set
                // empty if no answer came.
                unicastComplete.await(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        // Sockets are stopped and closed before the descriptions are fetched, so later answers are
        // dropped.
        list.stop();
        list.close();
        if (locations.isEmpty())
        {
            System.err.println("Warning: No devices discovered");
        }

        doDescription(arguments, locations);
    }

    /**
     * Sends count rounds of the same request through every socket in the list; the first round
     * goes out at once. An interrupted pause is ignored and the next round is sent anyway.
     */
    private static void post(final SSDPSearchResponseSocketList list, final String host,
                             final int port, final SSDPSearchRequest request, final int count,
                             final int maxInterval)
    {
        for (int i = 0; i < count; ++i)
        {
            if (i != 0)
            {
                try
                {
                    // Math.random() is below 1, so the pause ranges from 1 to maxInterval
                    // milliseconds.
                    Thread.sleep(1 + (int) (Math.random() * maxInterval));
                }
                catch (InterruptedException ignored)
                {

                }
            }

            for (SSDPSearchResponseSocket socket : (Iterable<SSDPSearchResponseSocket>) list)
            {
                socket.post(host, port, request);
            }
        }
    }

    /**
     * Treats the -d URL as the only location, skipping discovery.
     */
    private static void doDescription(final Arguments arguments)
    {
        doDescription(arguments, Collections.singleton(arguments.getDevice()));
    }

    /**
     * Fetches and parses each location's description and keeps the WANIPConnection service of
     * every gateway that has one. Any exception for a location, such as a malformed URL, a failed
     * download or a parse error, prints an error and moves on, so the other locations are still
     * used.
     */
    private static void doDescription(final Arguments arguments, final Iterable<String> locations)
    {
        final List<Service> wanIpConnections = new ArrayList<Service>();
        for (String location : locations)
        {
            try
            {
                URL url = new URL(location);
                Device igd;
                try (InputStream stream = url.openStream())
                {
                    igd = new Device(stream);
                }
                if (null == igd)
                {
                    System.err.println("Warning: Device InternetGatewayDevice not available");
                    continue;
                }

                // Records on the parsed device the URL its description was fetched from.
                igd.setLocation(url.toString());
                Device wan = igd.getDevice("urn:schemas-upnp-org:device:WANDevice:1");
                if (null == wan)
                {
                    System.err.println("Warning: Device WANDevice not available");
                    continue;
                }

                Device wanCon = wan.getDevice("urn:schemas-upnp-org:device:WANConnectionDevice:1");
                if (wanCon == null)
                {
                    System.err.println("Warning: Device WANConnectionDevice not available");
                    continue;
                }

                Service wanIpCon = wanCon.getService("urn:schemas-upnp-org:service:WANIPConnection:1");
                if (wanIpCon == null)
                {
                    System.err.println("Warning: Service WANIPConnection not available");
                    continue;
                }

                wanIpConnections.add(wanIpCon);
            }
            catch (Exception e)
            {
                System.out.println("Error: Unable to parse description for " + location);
            }
        }

        // Runs even when no service was found; doControl then does nothing.
        doControl(arguments, wanIpConnections);
    }

    /**
     * Protocols are collected in the order TCP then UDP, so with -t and -u both mappings are made
     * in that order on each service.
     */
    private static void doControl(final Arguments arguments, final Iterable<Service> wanIpConnections)
    {
        final List<String> protocols = new ArrayList<String>();
        if (arguments.isTcp())
        {
            protocols.add("TCP");
        }
        if (arguments.isUdp())
        {
            protocols.add("UDP");
        }

        for (Service wip : wanIpConnections)
        {
            if (arguments.isList())
            {
                doListPortMappings(arguments, wip);
            }
            else
            {
                doAddRemovePortMapping(arguments, wip, protocols);
            }
        }
    }

    private static void doListPortMappings(final Arguments arguments, final Service wip)
    {
        Action action = wip.getAction("GetGenericPortMappingEntry");
        if (action == null)
        {
            System.err.println("Warning: Action GetGenericPortMappingEntry not available");
            return;
        }

        // Enumerate entries by index until the device reports an error
        int i = 0;
        while (true)
        {
            // The same Action object is reused for every index; only the index argument changes
            // between posts.
            action.setArgumentValue("NewPortMappingIndex", i);
            if (!action.postControlAction())
            {
                break;
            }

            System.out.println((action.getArgumentIntegerValue("NewEnabled") == 0 ? "DISABLED" : "ENABLED") + " " +
                    action.getArgumentValue("NewProtocol") + " " +
                    action.getArgumentValue("NewRemoteHost") + ":" +
                    action.getArgumentIntegerValue("NewExternalPort") + " " +
                    action.getArgumentValue("NewInternalClient") + ":" +
                    action.getArgumentIntegerValue("NewInternalPort"));

            ++i;
        }
    }

    /**
     * Adds or removes one mapping per protocol on the given service. Hosts not given on the
     * command line are asked from the gateway, and an empty string is sent as a wildcard when that
     * fails.
     */
    private static void doAddRemovePortMapping(final Arguments arguments, final Service wip,
                                               final List<String> protocols)
    {
        String internalHost = arguments.getInternalHost();
        String externalHost = arguments.getExternalHost();
        // Removal sends no internal client, so the internal host is only looked up when adding.
        if (internalHost == null && !arguments.isRemove())
        {
            internalHost = findInternalHost(wip);
            if (internalHost == null)
            {
                System.err.println("Warning: Using wildcard internal host");
                internalHost = "";
            }
        }

        // The external host is sent for both add and remove, so it is looked up in either case.
        if (externalHost == null)
        {
            externalHost = findExternalHost(wip);
            if (externalHost == null)
            {
                System.err.println("Warning: Using wildcard external host");
                externalHost = "";
            }
        }

        for (final String protocol : protocols)
        {
            String actionName = (arguments.isRemove() ? "Delete" : "Add") + "PortMapping";
            Action action = wip.getAction(actionName);
            if (action == null)
            {
                System.err.println("Warning: Action " + actionName + " not available");
                // A missing action ends the whole method, so remaining protocols are skipped too.
                return;
            }

            action.setArgumentValue("NewRemoteHost", externalHost);
            action.setArgumentValue("NewExternalPort", arguments.getExternalPort());
            action.setArgumentValue("NewProtocol", protocol);
            if (!arguments.isRemove())
            {
                action.setArgumentValue("NewInternalClient", internalHost);
                action.setArgumentValue("NewInternalPort", arguments.getInternalPort());
                action.setArgumentValue("NewEnabled", 1);
                action.setArgumentValue("NewPortMappingDescription", "portforward");
                // A lease duration of 0 is sent with every add.
                action.setArgumentValue("NewLeaseDuration", 0);
            }

            final String line = (arguments.isRemove() ? "REMOVE" : "ADD") + " " + protocol + " " +
                    externalHost + ":" + arguments.getExternalPort() +
                    (arguments.isRemove() ? "" : " " + internalHost + ":" + arguments.getInternalPort());

            if (action.postControlAction())
            {
                System.out.println("OK " + line);
            }
            else
            {
                System.out.println("FAIL " + line);
                System.err.println("Device: " + wip.getRootDevice().getFriendlyName());
                // The control status holds the code and description the device returned for the
                // failed action.
                System.err.println("Status: " + action.getControlStatus().getCode() + " " +
                        action.getControlStatus().getDescription());
            }
        }
    }

    /**
     * Asks the gateway for its WAN address; returns null, after a message, when the action is
     * missing or its post fails.
     */
    private static String findExternalHost(final Service wip)
    {
        Action action = wip.getAction("GetExternalIPAddress");
        if (action == null)
        {
            System.err.println("Warning: Action GetExternalIPAddress not available");
            return null;
        }

        if (!action.postControlAction())
        {
            System.err.println("Failed to get external address");
            return null;
        }

        return action.getArgumentValue("NewExternalIPAddress");
    }

    private static String findInternalHost(final Service wip)
    {
        Device lanDevice = wip.getRootDevice().getDevice("urn:schemas-upnp-org:device:LANDevice:1");
        if (lanDevice == null)
        {
            System.err.println("Warning: Device LANDevice not available");
            return null;
        }

        Service hcm = lanDevice.getService("urn:schemas-upnp-org:service:LANHostConfigManagement:1");
        if (hcm == null)
        {
            System.err.println("Warning: Service LANHostConfigManagement not available");
            return null;
        }

        Action action = hcm.getAction("GetIPRoutersList");
        if (action == null)
        {
            System.err.println("Warning: Action GetIPRoutersList not available");
            return null;
        }

        if (!action.postControlAction())
        {
            System.err.println("Warning: Failed to get router ip");
            return null;
        }

        // The router list is comma-separated; only its first entry is used.
        String router = action.getArgumentValue("NewIPRouters").split(",")[0];

        action = hcm.getAction("GetSubnetMask");
        if (action == null)
        {
            System.err.println("Warning: Action GetSubnetMask not available");
            return null;
        }

        if (!action.postControlAction())
        {
            System.err.println("Warning: Failed to get subnet mask");
            return null;
        }

        String subnet = action.getArgumentValue("NewSubnetMask");

        try
        {
            InetAddress local = Net.findLocalAddress(InetAddress.getByName(router), Net.getPrefixLength(subnet));
            if (local != null)
            {
                return local.getHostAddress();
            }
        }
        catch (UnknownHostException e)
        {
            // An unresolvable router gets the same warning as a network with no local address.
        }

        System.err.println("Warning: Failed to find local address for network having gateway " +
            router + ", mask " + subnet);
        return null;
    }
}
