/*
 * Gateway stand-in: a plain stand-in for an Internet Gateway Device (a home router), so that
 * portforward can be tried and tested on a machine that has none. It forwards no traffic. It
 * answers SSDP searches for InternetGatewayDevice:1, serves the device and service descriptions,
 * and answers the SOAP actions that portforward posts from a port mapping table kept in memory.
 *
 * Started with the JDK alone:
 *     java stubs/Gateway.java [--ssdp host:port] [--router address] [--mask mask] [--wan address]
 * --ssdp is where it listens for searches, 127.0.0.1:1900 by default ("[v6]:port" for IPv6, port 0
 * for any free one); on a multicast group it joins the group. --router and --mask are the LAN that
 * LANHostConfigManagement reports, by default this machine's first non-loopback IPv4 address and
 * its mask; --wan is the external address, 203.0.113.1 by default. Once ready it prints one line:
 *     SSDP <host:port> LOCATION <description url> LAN <router>
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway
{
    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    private static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final String LAN_HCM = "urn:schemas-upnp-org:service:LANHostConfigManagement:1";
    /** The fields of a mapping, in the order GetGenericPortMappingEntry returns them. */
    private static final String[] MAPPING = { "NewRemoteHost", "NewExternalPort", "NewProtocol",
            "NewInternalPort", "NewInternalClient", "NewEnabled", "NewPortMappingDescription",
            "NewLeaseDuration" };
    private static final String[] KEY = Arrays.copyOf(MAPPING, 3);
    private static final String[] NONE = {};

    private final List<String[]> mappings = new ArrayList<String[]>();
    private String router;
    private String mask;
    private String wan = "203.0.113.1";

    public static void main(final String[] args) throws Exception
    {
        new Gateway().run(args);
    }

    private void run(final String[] args) throws Exception
    {
        String ssdp = "127.0.0.1:1900";
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            switch (args[i])
            {
                case "--ssdp":
                    ssdp = args[i + 1];
                    break;
                case "--router":
                    router = args[i + 1];
                    break;
                case "--mask":
                    mask = args[i + 1];
                    break;
                case "--wan":
                    wan = args[i + 1];
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (router == null)
        {
            findLan();
        }

        final String[] hostPort = ssdp.split(":(?=\\d+$)", 2);
        final InetAddress address = InetAddress.getByName(hostPort[0].replaceAll("^\\[|\\]$", ""));
        final int port = hostPort.length < 2 ? 1900 : Integer.parseInt(hostPort[1]);
        final boolean group = address.isMulticastAddress();
        final MulticastSocket socket = group ? new MulticastSocket(port)
                : new MulticastSocket(new InetSocketAddress(address, port));
        if (group)
        {
            socket.joinGroup(new InetSocketAddress(address, 0), null);
        }

        final HttpServer http = HttpServer.create(new InetSocketAddress(group ? null : address, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        final String location = "http://" + literal(group ? InetAddress.getByName(router) : address) + ":" +
                http.getAddress().getPort() + "/desc.xml";
        System.out.println("SSDP " + literal(address) + ":" + socket.getLocalPort() + " LOCATION " + location +
                " LAN " + router);
        System.out.flush();

        final byte[] buffer = new byte[2048];
        while (true)
        {
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            final String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Only a search whose ST is exactly the InternetGatewayDevice:1 type is answered, and
            // at once; UPnP devices also answer ssdp:all and upnp:rootdevice searches, wait a
            // random delay of up to MX seconds, and multicast NOTIFY announcements, none of which
            // happen here.
            if (search.startsWith("M-SEARCH") && search.matches("(?is).*\r?\nST:\\s*" + IGD + "\\s*(\r?\n.*)?"))
            {
                final byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                        "LOCATION: " + location + "\r\nSERVER: Gateway stand-in UPnP/1.0\r\nST: " + IGD +
                        "\r\nUSN: uuid:gateway-igd::" + IGD + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        }
    }

    /** Takes the first non-loopback IPv4 address that is up, and its interface's mask. */
    private void findLan() throws IOException
    {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            if (networkInterface.isLoopback() || !networkInterface.isUp())
            {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
            {
                if (interfaceAddress.getAddress() instanceof Inet4Address)
                {
                    router = interfaceAddress.getAddress().getHostAddress();
                    final int bits = interfaceAddress.getNetworkPrefixLength() == 0 ? 0
                            : -1 << (32 - interfaceAddress.getNetworkPrefixLength());
                    mask = (bits >>> 24) + "." + (bits >>> 16 & 255) + "." + (bits >>> 8 & 255) + "." + (bits & 255);
                    return;
                }
            }
        }
        throw new IllegalStateException("No non-loopback IPv4 address; give --router and --mask");
    }

    private static String literal(final InetAddress address)
    {
        return address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.equals("/desc.xml"))
        {
            body = description();
        }
        else if (path.equals("/wanipc.xml"))
        {
            body = scpd(wanIpActions());
        }
        else if (path.equals("/lanhcm.xml"))
        {
            body = scpd(lanHcmActions());
        }
        else if (path.startsWith("/ctl/"))
        {
            final String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
            final String service = soapAction.replace("\"", "").split("#")[0];
            final String action = soapAction.replace("\"", "").replaceAll(".*#", "");
            try
            {
                final Map<String, String> in = arguments(exchange.getRequestBody().readAllBytes(), action);
                body = envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" +
                        elements(control(action, in)) + "</u:" + action + "Response>");
            }
            catch (UPnPError e)
            {
                status = 500;
                body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                        "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code +
                        "</errorCode><errorDescription>" + e.getMessage() +
                        "</errorDescription></UPnPError></detail></s:Fault>");
            }
        }
        else
        {
            // The description lists /evt/ event URLs, but a subscription there gets 404, whereas a
            // UPnP device accepts event subscriptions on its eventSubURL.
            status = 404;
            body = "Not found";
        }

        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs one action on the table and returns its out arguments in order. */
    private Map<String, String> control(final String action, final Map<String, String> in) throws UPnPError
    {
        final Map<String, String> out = new LinkedHashMap<String, String>();
        switch (action)
        {
            case "GetGenericPortMappingEntry":
                final int index = Integer.parseInt(in.get("NewPortMappingIndex"));
                if (index < 0 || index >= mappings.size())
                {
                    throw new UPnPError(713, "SpecifiedArrayIndexInvalid");
                }
                for (int i = 0; i < MAPPING.length; ++i)
                {
                    out.put(MAPPING[i], mappings.get(index)[i]);
                }
                break;
            case "AddPortMapping":
                final String[] mapping = new String[MAPPING.length];
                for (int i = 0; i < MAPPING.length; ++i)
                {
                    mapping[i] = String.valueOf(in.get(MAPPING[i]));
                }
                final int found = find(mapping);
                if (found < 0)
                {
                    // NewLeaseDuration is stored but never counted down, so a mapping stays until
                    // deleted; a gateway device removes a mapping when its nonzero lease expires.
                    mappings.add(mapping);
                }
                else if (mappings.get(found)[4].equals(mapping[4]))
                {
                    mappings.set(found, mapping);
                }
                else
                {
                    throw new UPnPError(718, "ConflictInMappingEntry");
                }
                break;
            case "DeletePortMapping":
                final int existing = find(new String[] { in.get(KEY[0]), in.get(KEY[1]), in.get(KEY[2]) });
                if (existing < 0)
                {
                    throw new UPnPError(714, "NoSuchEntryInArray");
                }
                mappings.remove(existing);
                break;
            case "GetExternalIPAddress":
                out.put("NewExternalIPAddress", wan);
                break;
            case "GetIPRoutersList":
                out.put("NewIPRouters", router);
                break;
            case "GetSubnetMask":
                out.put("NewSubnetMask", mask);
                break;
            default:
                throw new UPnPError(401, "Invalid Action");
        }
        return out;
    }

    /** Index of the mapping with the same remote host, external port and protocol, or -1. */
    private int find(final String[] key)
    {
        for (int i = 0; i < mappings.size(); ++i)
        {
            if (Arrays.equals(Arrays.copyOf(mappings.get(i), KEY.length), Arrays.copyOf(key, KEY.length)))
            {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> arguments(final byte[] request, final String action) throws UPnPError
    {
        final Map<String, String> in = new HashMap<String, String>();
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Node call = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request))
                    .getElementsByTagNameNS("*", action).item(0);
            for (Node child = call.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child instanceof Element)
                {
                    in.put(child.getLocalName(), child.getTextContent());
                }
            }
        }
        catch (Exception e)
        {
            throw new UPnPError(402, "Invalid Args");
        }
        return in;
    }

    private String description()
    {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
                "<specVersion><major>1</major><minor>0</minor></specVersion>" +
                "<device><deviceType>" + IGD + "</deviceType><friendlyName>Gateway stand-in</friendlyName>" +
                "<manufacturer>portforward</manufacturer><modelName>Gateway stand-in</modelName>" +
                "<UDN>uuid:gateway-igd</UDN><deviceList>" +
                "<device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>" +
                "<friendlyName>WAN</friendlyName><UDN>uuid:gateway-wan</UDN><deviceList>" +
                "<device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>" +
                "<friendlyName>WAN connection</friendlyName><UDN>uuid:gateway-wan-connection</UDN>" +
                service(WAN_IP, "wanipc") + "</device></deviceList></device>" +
                "<device><deviceType>urn:schemas-upnp-org:device:LANDevice:1</deviceType>" +
                "<friendlyName>LAN</friendlyName><UDN>uuid:gateway-lan</UDN>" +
                service(LAN_HCM, "lanhcm") + "</device></deviceList></device></root>";
    }

    private static String service(final String type, final String name)
    {
        return "<serviceList><service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" +
                name + "</serviceId><SCPDURL>/" + name + ".xml</SCPDURL><controlURL>/ctl/" + name +
                "</controlURL><eventSubURL>/evt/" + name + "</eventSubURL></service></serviceList>";
    }

    /** Each action name with its in arguments, then its out arguments. */
    private static Map<String, String[][]> wanIpActions()
    {
        final Map<String, String[][]> actions = new LinkedHashMap<String, String[][]>();
        actions.put("GetGenericPortMappingEntry", new String[][] { { "NewPortMappingIndex" }, MAPPING });
        actions.put("AddPortMapping", new String[][] { MAPPING, NONE });
        actions.put("DeletePortMapping", new String[][] { KEY, NONE });
        actions.put("GetExternalIPAddress", new String[][] { NONE, { "NewExternalIPAddress" } });
        return actions;
    }

    private static Map<String, String[][]> lanHcmActions()
    {
        final Map<String, String[][]> actions = new LinkedHashMap<String, String[][]>();
        actions.put("GetIPRoutersList", new String[][] { NONE, { "NewIPRouters" } });
        actions.put("GetSubnetMask", new String[][] { NONE, { "NewSubnetMask" } });
        return actions;
    }

    private static String scpd(final Map<String, String[][]> actions)
    {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
                "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (Map.Entry<String, String[][]> action : actions.entrySet())
        {
            xml.append("<action><name>").append(action.getKey()).append("</name><argumentList>");
            for (int direction = 0; direction < 2; ++direction)
            {
                for (String argument : action.getValue()[direction])
                {
                    xml.append("<argument><name>").append(argument).append("</name><direction>")
                            .append(direction == 0 ? "in" : "out").append("</direction><relatedStateVariable>")
                            .append(argument.substring(3)).append("</relatedStateVariable></argument>");
                }
            }
            xml.append("</argumentList></action>");
        }
        // The state table is left empty although each argument names a related state variable,
        // which a UPnP service declares in this table.
        return xml.append("</actionList><serviceStateTable/></scpd>").toString();
    }

    private static String elements(final Map<String, String> values)
    {
        final StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet())
        {
            xml.append('<').append(value.getKey()).append('>')
                    .append(value.getValue().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(value.getKey()).append('>');
        }
        return xml.toString();
    }

    private static String envelope(final String body)
    {
        return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** A UPnP error that the control answers as a SOAP fault. */
    private static class UPnPError extends Exception
    {
        private final int code;

        UPnPError(final int code, final String description)
        {
            super(description);
            this.code = code;
        }
    }
}
