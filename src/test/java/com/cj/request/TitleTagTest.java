/*
 * Tests a JSP title tag end to end by serving pages from a local HttpServer and rendering test
 * JSPs in embedded Tomcat that fetch them. Each test registers a body with serve, renders a page
 * with render, and checks the bracketed output against what the handler recorded in hits, lastUri
 * and lastAuth. start must run first, because it binds both servers to free ports and sets site.
 * The maps and fields are static and hits is never cleared, so each test uses its own paths to
 * keep its counts separate.
 */
package com.cj.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Renders JSP pages of src/test/webapp, which use the tag through its TLD, in embedded Tomcat,
 * against pages served on 127.0.0.1 by a local HttpServer.
 */
public class TitleTagTest {
    /**
     * Bodies are keyed by request path and stored as ISO-8859-1 bytes, so each char below 256
     * becomes exactly one byte.
     */
    private static final Map<String, byte[]> pages = new ConcurrentHashMap<> ();
    /**
     * Counts every request per path, including ones answered with 404, so tests can tell whether
     * the tag fetched the page again or reused a result.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<> ();
    /**
     * These fields are volatile because the handler thread writes them and the test thread reads
     * them after render returns.
     */
    private static volatile String lastUri;
    private static volatile String lastAuth;
    private static HttpServer server;
    private static Tomcat tomcat;
    private static String site;

    @BeforeClass
    public static void start () throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 selects the default queue length.
        server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
        server.createContext ("/", ex -> {
            String path = ex.getRequestURI ().getPath ();
            // The request is counted before the page lookup, so the /missing case still records
            // one hit.
            hits.merge (path, 1, Integer::sum);
            lastUri = ex.getRequestURI ().toString ();
            // getFirst gives null when no Authorization header was sent, which the auth test
            // checks.
            lastAuth = ex.getRequestHeaders ().getFirst ("Authorization");
            byte[] body = pages.get (path);

            if (body == null) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders (404, -1);
            } else {
                // Any path beginning with /gz is compressed on each request and marked gzip, so
                // the tag must inflate it to find the title.
                if (path.startsWith ("/gz")) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream ();
                    try (GZIPOutputStream gz = new GZIPOutputStream (bo)) {
                        gz.write (body);
                    }
                    body = bo.toByteArray ();
                    ex.getResponseHeaders ().set ("Content-Encoding", "gzip");
                }
                // When the body was zipped, this is the compressed length.
                ex.sendResponseHeaders (200, body.length);
                ex.getResponseBody ().write (body);
            }
            ex.close ();
        });
        server.start ();
        site = "http://127.0.0.1:" + server.getAddress ().getPort ();

        tomcat = new Tomcat ();
        tomcat.setBaseDir (new File ("target/tomcat").getAbsolutePath ());
        // A free port is chosen here too; render reads the real one back through getLocalPort.
        tomcat.setPort (0);
        // Calling getConnector creates the default connector, which Tomcat needs in order to
        // listen on that port.
        tomcat.getConnector ();
        tomcat.addWebapp ("", new File ("src/test/webapp").getAbsolutePath ());
        tomcat.start ();
    }

    @AfterClass
    public static void stop () throws Exception {
        tomcat.stop ();
        tomcat.destroy ();
        server.stop (0);
    }

    private static void serve (String path, String html) {
        pages.put (path, html.getBytes (StandardCharsets.ISO_8859_1));
    }

    /** Renders a test JSP and returns its output, trimmed, read in the page's own charset. */
    private static String render (String page) throws IOException {
        int port = tomcat.getConnector ().getLocalPort ();
        HttpURLConnection c = (HttpURLConnection)new URL ("http://127.0.0.1:" + port + "/" + page).openConnection ();
        String type = c.getContentType ();
        // The charset is everything after "charset=", so for example "text/html;charset=UTF-8"
        // gives "UTF-8".
        String charset = type.substring (type.indexOf ("charset=") + 8);
        return (new String (c.getInputStream ().readAllBytes (), charset).trim ());
    }

    @Test
    public void printsEscapedTitleWithoutBody () throws Exception {
        serve ("/print", "<html><head><TITLE lang=\"en\">  A <b> & 'c' </title></head></html>");
        assertEquals ("[A &lt;b&gt; & &#39;c&#39;]", render ("print.jsp?u=" + site + "/print"));

        // "\u00df" upper-cases to "SS", which must not shift where the title is cut
        serve ("/sharp", "<meta content=\"Stra\u00dfe\"><title>Home</title>");
        assertEquals ("[Home]", render ("latin.jsp?u=" + site + "/sharp"));
    }

    @Test
    public void storesUnescapedTitleInVariable () throws Exception {
        serve ("/id", "<title> A <b> & 'c' </title>");
        assertEquals ("[][A <b> & 'c']", render ("id.jsp?u=" + site + "/id"));
    }

    @Test
    public void cachesTitlesPerUrlButNotMissingOnes () throws Exception {
        serve ("/cache", "<title>One</title>");
        assertEquals ("[One]", render ("print.jsp?u=" + site + "/cache"));
        serve ("/cache", "<title>Two</title>");
        // The page now says Two, yet One is still printed and only one hit is recorded, so the
        // title was served from the cache.
        assertEquals ("[One]", render ("print.jsp?u=" + site + "/cache"));
        assertEquals (1, (int)hits.get ("/cache"));

        serve ("/none", "<html>no title</html>");
        // No title is not cached, so each of these two renders reaches the server.
        assertEquals ("[]", render ("print.jsp?u=" + site + "/none"));
        assertEquals ("[]", render ("print.jsp?u=" + site + "/none"));
        assertEquals (2, (int)hits.get ("/none"));
    }

    @Test
    public void sendsBasicAuthOnlyWithNameAndPassword () throws Exception {
        serve ("/auth", "<html>no title, so fetched each time</html>");

        // "name:password" of lengths 6, 7 and 8 take each padding branch of the encoder
        for (String password : new String[] {"pw1", "pw12", "pw123"}) {
            render ("auth.jsp?u=" + site + "/auth&n=ab&p=" + password);
            String expected = Base64.getEncoder ().encodeToString (("ab:" + password).getBytes (StandardCharsets.US_ASCII));
            assertEquals ("Basic " + expected, lastAuth);
        }

        render ("auth.jsp?u=" + site + "/auth&n=ab");
        // Three renders with a password plus this one without make four hits; this last request
        // carries no header.
        assertEquals (4, (int)hits.get ("/auth"));
        assertNull (lastAuth);
    }

    @Test
    public void unzipsGzipBody () throws Exception {
        serve ("/gz", "<title>Zipped</title>");
        assertEquals ("[Zipped]", render ("print.jsp?u=" + site + "/gz"));
    }

    @Test
    public void decodesWithGivenEncoding () throws Exception {
        serve ("/latin", "<title>Caf\u00e9</title>");
        assertEquals ("[Caf\u00e9]", render ("latin.jsp?u=" + site + "/latin"));
    }

    @Test
    public void fetchesThroughProxy () throws Exception {
        serve ("/p", "<title>Proxied</title>");
        // The JSP receives only the server port and uses it as a proxy, so the request line holds
        // the full URL that lastUri records.
        assertEquals ("[Proxied]", render ("proxy.jsp?port=" + server.getAddress ().getPort ()));
        assertEquals ("http://title.invalid/p", lastUri);
    }

    @Test
    public void setsJvmWideTimeouts () throws Exception {
        render ("timeout.jsp");
        assertEquals ("5000", System.getProperty ("sun.net.client.defaultConnectTimeout"));
        assertEquals ("5000", System.getProperty ("sun.net.client.defaultReadTimeout"));
    }

    @Test
    public void printsEmptyForBadHostOrMissingPage () throws Exception {
        // A value that is not a URL prints an empty result without reaching the server.
        assertEquals ("[]", render ("print.jsp?u=not-a-url"));
        assertEquals ("[]", render ("print.jsp?u=" + site + "/missing"));
        assertEquals (1, (int)hits.get ("/missing"));
    }
}
