/*
 * Prints the usage text for the options to a given stream through Commons CLI's HelpFormatter,
 * using its default width and padding and an automatically generated usage line.
 */
package ee.mitaren.palok.gert.portforward.cmdline;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class Help
{
    private static final String USAGE = "portforward";
    private static final String HEADER = "Adds or removes a port forwarding from external " +
            "address to internal address. Addresses are in the format host:port\n" +
            "Port must be specified for at least one address. If omitted for one, it is " +
            "assumed to be the same as specified for the other";
    private static final String FOOTER = "";

    public static void print(final OutputStream stream, final Options options)
    {
        PrintWriter writer = new PrintWriter(stream);
        HelpFormatter help = new HelpFormatter();
        help.printHelp(writer, help.getWidth(), USAGE, HEADER, options, help.getLeftPadding(),
                help.getDescPadding(), FOOTER, true);
        // Closing the PrintWriter flushes the text and also closes the given stream, so the caller
        // cannot write to that stream afterwards; Main returns right after each call.
        writer.close();
    }
}
