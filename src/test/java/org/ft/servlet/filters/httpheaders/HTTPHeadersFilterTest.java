/*
 * Tests a servlet filter that sets response headers from its init parameters. Each request starts
 * an in-process Jetty server, with the filter in front of an empty servlet, and sends a raw
 * HTTP/1.0 request through a local connector. Headers are then pulled out of the raw response text
 * with a regex. The tests cover `${...}` values evaluated per request, URI exclusion through
 * negativeMapping, and a request failing on a malformed expression.
 */
package org.ft.servlet.filters.httpheaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.DateParser;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class HTTPHeadersFilterTest
{
    /**
     * Params are read as name/value pairs, so an odd count makes `params[i + 1]` run past the end
     * of the array.
     */
    private static String get( final String uri, final String... params ) throws Exception
    {
        final Server server = new Server();
        final LocalConnector connector = new LocalConnector( server );
        server.addConnector( connector );
        final ServletContextHandler context = new ServletContextHandler( server, "/" );
        final FilterHolder holder = context.addFilter( HTTPHeadersFilter.class, "/*", EnumSet.of( DispatcherType.REQUEST ) );
        for ( int i = 0; i < params.length; i += 2 )
        {
            holder.setInitParameter( params[ i ], params[ i + 1 ] );
        }
        // The servlet writes nothing, so any headers under test come from the filter.
        context.addServlet( new ServletHolder( new HttpServlet()
        {
            @Override
            protected void doGet( final HttpServletRequest request, final HttpServletResponse response )
            {
            }
        } ), "/*" );
        server.start();
        try
        {
            // The blank line after the request line ends the request, and the whole raw response
            // comes back as one string.
            return connector.getResponse( "GET " + uri + " HTTP/1.0\r\n\r\n" );
        }
        finally
        {
            // Stopping the server in finally gives every call a fresh server with its own filter
            // config, even if the request throws.
            server.stop();
        }
    }

    private static String header( final String response, final String name )
    {
        // The leading CRLF keeps the pattern off the status line, and only the first match is
        // returned. The name goes into the regex unescaped.
        final Matcher m = Pattern.compile( "\r\n" + name + ": (.*)\r\n" ).matcher( response );

        return m.find() ? m.group( 1 ) : null;
    }

    @Test
    public void addsHeadersByTheResultsType() throws Exception
    {
        // Truncates to whole seconds because HTTP dates carry no milliseconds; 12345678 becomes
        // 12345000.
        final long before = System.currentTimeMillis() / 1000 * 1000;
        final String response = get( "/page", "Cache-Control", "no-cache", "X-Now", "${now}",
            "Expires", "${now.time + 3600000}", "X-Year", "${now.year}", "X-Test", "${1 < 2}" );
        final long after = System.currentTimeMillis();
        assertEquals( "no-cache", header( response, "Cache-Control" ) );
        final long now = DateParser.parseDate( header( response, "X-Now" ) );
        assertTrue( before <= now && now <= after );
        final long expires = DateParser.parseDate( header( response, "Expires" ) );
        assertTrue( before + 3600000 <= expires && expires <= after + 3600000 );
        // The expected value is the calendar year minus 1900, so a year Y gives Y - 1900.
        assertEquals( Calendar.getInstance().get( Calendar.YEAR ) - 1900, Long.parseLong( header( response, "X-Year" ) ) );
        assertEquals( "true", header( response, "X-Test" ) );
    }

    @Test
    public void negativeMappingSkipsMatchingURIs() throws Exception
    {
        assertNull( header( get( "/plain/page", "Cache-Control", "no-cache", "negativeMapping", "/plain/.*" ), "Cache-Control" ) );
        final String other = get( "/page", "Cache-Control", "no-cache", "negativeMapping", "/plain/.*" );
        assertEquals( "no-cache", header( other, "Cache-Control" ) );
        // negativeMapping configures the filter and is not sent as a header.
        assertNull( header( other, "negativeMapping" ) );
    }

    @Test
    public void badExpressionFailsTheRequest() throws Exception
    {
        final String response = get( "/page", "X-Bad", "${now.}" );
        assertTrue( response.startsWith( "HTTP/1.1 500 " ) );
        // The error text quotes the expression that failed.
        assertTrue( response.contains( "Error evaluating header expression: ${now.}" ) );
    }
}
