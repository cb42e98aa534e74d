/*
 * Turns parsed Commons CLI options into the settings for one run: where to find the gateway (a
 * discovery address or a device description URL), the internal and external host and port, the
 * protocols, and whether to add, remove or list mappings. build() declares the options, the
 * constructor reads a parsed CommandLine and throws ParseException for combinations that cannot
 * work, and the getters expose the result. parseAddress and its helpers split "host:port" strings
 * for the constructor and are public for other callers.
 */
package ee.mitaren.palok.gert.portforward.cmdline;

import java.io.OutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * All fields are set only by the constructor and are then only read, so an instance is fixed once
 * built.
 */
public class Arguments
{
    /**
     * Set only by the discovery options (-m, the three IPv6 scopes, -a); stays null when -d or no
     * discovery option is given.
     */
    private String host;
    private int port;
    /**
     * Set only by -d; Main checks it before host, so a non-null device skips discovery.
     */
    private String device;
    private String internalHost;
    /**
     * 0 means no port was given; after the constructor it is 0 only in list mode with neither -i
     * nor -e carrying a port.
     */
    private int internalPort;
    private String externalHost;
    private int externalPort;
    private boolean remove;
    private boolean udp;
    private boolean tcp;
    private boolean list;

    private static final char MULTICAST = 'm';
    private static final char ADDRESS = 'a';
    private static final char EXTERNAL = 'e';
    private static final char REMOVE = 'r';
    private static final char INTERNAL = 'i';
    private static final char UDP = 'u';
    private static final char TCP = 't';
    private static final char HELP = 'h';
    private static final char DEVICE = 'd';
    private static final char LIST = 'l';

    private static final String LINK_LOCAL_LONG = "link-local";
    private static final String SITE_LOCAL_LONG = "site-local";
    private static final String GLOBAL_LONG = "global";

    /**
     * Reads the options in a fixed order: discovery target, list flag, internal and external
     * addresses, port mirroring, then remove and protocol flags. Each failed check throws
     * ParseException, which Main reports with the help text.
     */
    public Arguments(final CommandLine cmd, final Options options, final OutputStream output)
            throws ParseException
    {
        // The options tested here form one OptionGroup, so the parser allows at most one of them
        // and this chain takes the one present; with none present both host and device stay null.
        if (cmd.hasOption(MULTICAST))
        {
            host = "239.255.255.250";
            port = 1900;
        }
        else if (cmd.hasOption(LINK_LOCAL_LONG))
        {
            host = "FF02::C";
            port = 1900;
        }
        else if (cmd.hasOption(SITE_LOCAL_LONG))
        {
            host = "FF05::C";
            port = 1900;
        }
        else if (cmd.hasOption(GLOBAL_LONG))
        {
            host = "FF0E::C";
            port = 1900;
        }
        else if (cmd.hasOption(ADDRESS))
        {
            Object[] parsed = parseAddress(cmd.getOptionValue(ADDRESS));
            host = getHost(parsed);
            port = getPort(parsed);
            // A value made only of digits parses as a port with no host, e.g. "-a 1900" gives host
            // null and port 1900 and is rejected here.
            if (host == null)
            {
                throw new ParseException("Missing host part for -" + ADDRESS);
            }

            if (port == 0)
            {
                port = 1900;
            }
        }
        else if (cmd.hasOption(DEVICE))
        {
            device = cmd.getOptionValue(DEVICE);
        }

        list = cmd.hasOption(LIST);

        if (cmd.hasOption(INTERNAL))
        {
            Object[] parsed = parseAddress(cmd.getOptionValue(INTERNAL));
            internalHost = getHost(parsed);
            internalPort = getPort(parsed);
        }

        if (cmd.hasOption(EXTERNAL))
        {
            Object[] parsed = parseAddress(cmd.getOptionValue(EXTERNAL));
            externalHost = getHost(parsed);
            externalPort = getPort(parsed);
        }

        // Listing needs no ports, so only add and remove require at least one.
        if (internalPort == 0 && externalPort == 0 && !list)
        {
            throw new ParseException("Either internal or external port must be specified");
        }

        if (internalPort == 0)
        {
            internalPort = externalPort;
        }
        else if (externalPort == 0)
        {
            externalPort = internalPort;
        }

        remove = cmd.hasOption(REMOVE);

        udp = cmd.hasOption(UDP);
        tcp = cmd.hasOption(TCP);

        // Listing ignores protocols, so only add and remove need -t or -u; both may be given.
        if (!udp && !tcp && !list)
        {
            throw new ParseException("Either TCP or UDP protocol must be specified");
        }
    }

    /**
     * OptionBuilder keeps its pending settings in static fields and create() resets them, so each
     * withX chain must end with its own create() before the next chain starts, and this method
     * must not run on two threads at once.
     */
    public static Options build()
    {
        Options options = new Options();

        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("Show this help");
        options.addOption(OptionBuilder.create(HELP));

        OptionGroup device = new OptionGroup();
        OptionBuilder.withLongOpt("multicast");
        OptionBuilder.withDescription("Use IPv4 multicast discovery\nSame as -a 239.255.255.250:1900");
        device.addOption(OptionBuilder.create(MULTICAST));
        OptionBuilder.withLongOpt(LINK_LOCAL_LONG);
        OptionBuilder.withDescription("Use IPv6 link-local scope discovery\nSame as -a [FF02::C]:1900");
        // The three IPv6 scope options get no short name, so the constructor tests them by their
        // long names.
        device.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt(SITE_LOCAL_LONG);
        OptionBuilder.withDescription("Use IPv6 site-local scope discovery\nSame as -a [FF05::C]:1900");
        device.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt(GLOBAL_LONG);
        OptionBuilder.withDescription("Use IPv6 global scope discovery\nSame as -a [FF0E::C]:1900");
        device.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("address");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("address");
        OptionBuilder.withDescription("Specify discovery address.\nPort is optional and defaults to 1900. For " +
                "multicast, if specified, the default port must be used");
        device.addOption(OptionBuilder.create(ADDRESS));
        OptionBuilder.withLongOpt("device");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("url");
        OptionBuilder.withDescription("Bypass discovery and use the root device description at given url");
        device.addOption(OptionBuilder.create(DEVICE));
        options.addOptionGroup(device);

        OptionBuilder.withLongOpt("internal");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("address");
        OptionBuilder.withDescription("Specify internal address.\nHost is optional and defaults to LAN address");
        options.addOption(OptionBuilder.create(INTERNAL));
        OptionBuilder.withLongOpt("external");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("address");
        OptionBuilder.withDescription("Specify external address.\nHost is optional and defaults to the gateway WAN address");
        options.addOption(OptionBuilder.create(EXTERNAL));

        OptionBuilder.withLongOpt("remove");
        OptionBuilder.withDescription("Remove the specified port forwarding");
        options.addOption(OptionBuilder.create(REMOVE));

        OptionBuilder.withLongOpt("udp");
        OptionBuilder.withDescription("Forward UDP ports");
        options.addOption(OptionBuilder.create(UDP));
        OptionBuilder.withLongOpt("tcp");
        OptionBuilder.withDescription("Forward TCP ports");
        options.addOption(OptionBuilder.create(TCP));

        OptionBuilder.withLongOpt("list");
        OptionBuilder.withDescription("List port mappings");
        options.addOption(OptionBuilder.create(LIST));

        return options;
    }

    /**
     * Strips brackets only when both are present: "[FF02::C]" becomes "FF02::C", while "[FF02::C"
     * is returned as is. Null passes through.
     */
    private static String unwrapIpv6Host(final String host)
    {
        if (host == null)
        {
            return null;
        }

        if (host.startsWith("[") && host.endsWith("]"))
        {
            return host.substring(1, host.length() - 1);
        }

        return host;
    }

    /**
     * Returns 0 for a null or non-numeric port; callers read 0 as "no port given". A digit string
     * too large for an int, such as "99999999999", also throws inside valueOf and so gives 0.
     */
    private static Integer convertPort(final String port)
    {
        if (port == null)
        {
            return 0;
        }

        try
        {
            return Integer.valueOf(port);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Splits "host:port", "host" or "port" into { host, port }; a missing host is null,
     * a missing or invalid port is 0.
     */
    public static Object[] parseAddress(final String address)
    {
        // Splits only at a colon followed by digits up to the end: "[FF02::C]:1900" gives
        // "[FF02::C]" and "1900", while "FF02::C" stays whole because "C" is not a digit.
        final String [] parts = address.split(":(?=\\d+$)", 2);
        final boolean allDigits = parts[0].matches("\\d+");
        // With one part, a digits-only value such as "8080" is a port with a null host; anything
        // else, such as "gateway", is a host whose port becomes 0.
        final String host = parts.length < 2 && allDigits ? null : parts[0];
        final String port = parts.length < 2 ? allDigits ? parts[0] : null : parts[1];
        return new Object[] { unwrapIpv6Host(host), convertPort(port) };
    }

    /**
     * Index 0 holds the host and index 1 the port, as laid out by parseAddress.
     */
    public static String getHost(final Object[] parsed)
    {
        return (String) parsed[0];
    }

    public static int getPort(final Object[] parsed)
    {
        return (Integer) parsed[1];
    }

    /**
     * These overloads parse the string again on each call.
     */
    public static String getHost(final String address)
    {
        return getHost(parseAddress(address));
    }

    public static int getPort(final String address)
    {
        return getPort(parseAddress(address));
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getDevice()
    {
        return device;
    }

    public String getInternalHost()
    {
        return internalHost;
    }

    public int getInternalPort()
    {
        return internalPort;
    }

    public String getExternalHost()
    {
        return externalHost;
    }

    public int getExternalPort()
    {
        return externalPort;
    }

    public boolean isRemove()
    {
        return remove;
    }

    public boolean isUdp()
    {
        return udp;
    }

    public boolean isTcp()
    {
        return tcp;
    }

    public boolean isList()
    {
        return list;
    }
}
