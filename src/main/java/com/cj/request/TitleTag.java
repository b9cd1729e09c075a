/*
 * A JSP body tag that fetches the page at the URL in host and takes the text between the first
 * title start tag and the first closing title tag. It then either stores that text as a page
 * attribute named by id or writes it, escaped, to the page output. Titles are cached per URL in
 * one Hashtable held in application scope, so every page of the web application shares them. Only
 * pages where a title was found are cached, so a failed fetch is tried again on the next use. The
 * body is discarded, and all attributes are reset once the end tag is done.
 */
package com.cj.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TitleTag extends BodyTagSupport {
    /**
     * Name of the application-scope attribute that holds the shared title cache.
     */
    private static final String CACHE = "ttltgcj2007";
    /**
     * Filled by setPageContext and read by doEndTag for the cache, the id attribute and the output
     * writer.
     */
    PageContext pageContext;
    /**
     * Both the URL to fetch and the cache key; the empty default makes the URL constructor fail,
     * which gives an empty title.
     */
    private String host = "";
    private String NEWLINE = System.getProperty ("line.separator");
    private String name = null;
    private String password = null;
    private String id = null;
    private String encoding = null;
    /**
     * Milliseconds for the connect and read timeouts; zero or less sets none.
     */
    private long timeout = -1;
    private String proxyHost = null;
    private String proxyPort = null;
    private static final char fillchar = '=';
    /**
     * Base64 alphabet, indexed by 6-bit values in encode64.
     */
    private static final String cvt = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public void setEncoding (String _encoding) {
        this.encoding = _encoding;
    }

    public String getEncoding () {
        return encoding;
    }

    public void setTimeout (long _timeout) {
        this.timeout = _timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setProxyHost (String _proxyhost) {
        this.proxyHost = _proxyhost;
    }

    public String getProxyHost () {
        return proxyHost;
    }

    public void setProxyPort (String _proxyport) {
        this.proxyPort = _proxyport;
    }

    public String getProxyPort () {
        return proxyPort;
    }

    public void setHost (String _host) {
        this.host = _host;
    }

    public String getHost () {
        return host;
    }

    public void setId (String _id) {
        this.id = _id;
    }

    public String getId () {
        return id;
    }

    public void setName (String _name) {
        this.name = _name;
    }

    public String getName () {
        return name;
    }

    public void setPassword (String _password) {
        this.password = _password;
    }

    public String getPassword () {
        return password;
    }

    public void setPageContext (PageContext pc) {
        this.pageContext = pc;
    }

    /**
     * Clearing the body and skipping re-evaluation means the body runs at most once and none of
     * its output reaches the page.
     */
    public int doAfterBody () {
        BodyContent bc = getBodyContent ();
        if (bc != null) {
            bc.clearBody ();
        }

        return (SKIP_BODY);
    }

    public int doEndTag () throws JspException {
        String info = "";

        // Created on first use; Hashtable's methods are synchronized, which matters because every
        // request in the application shares this one table.
        Hashtable dic = (Hashtable)this.pageContext.getAttribute (CACHE, PageContext.APPLICATION_SCOPE);

        if (dic == null) {
            dic = new Hashtable ();

            this.pageContext.setAttribute (CACHE, dic, PageContext.APPLICATION_SCOPE);
        }

        // A null lookup means the URL was never fetched or no title was found in it last time.
        info = (String)dic.get (host);

        if (info == null) {
            // doGetPost never returns null; each failure yields an empty string, which skips the
            // search below and is not cached.
            info = doGetPost ();

            if (info.length () > 0) {
                // Upper-casing only makes the tag search case-insensitive; the offsets found are
                // then cut from the original text. It goes char by char, without the locale, so the
                // copy keeps the original's length.
                char[] up = info.toCharArray ();

                for (int k = 0; k<up.length; k++) {
                    up[k] = Character.toUpperCase (up[k]);
                }

                String txt = new String (up);
                int i = txt.indexOf("<TITLE");

                if (i >= 0) {
                    // Moves to the E of TITLE, then the loop consumes up to and including the
                    // closing '>'; for "<title>Home</title>" at 0, i goes to 5, then ends at 7,
                    // and j is 11, giving "Home".
                    i = i + 5;

                    while (i<txt.length ()) {
                        char ch = txt.charAt (i);
                        i = i + 1;

                        if (ch=='>') {
                            break;
                        }
                    }

                    // If this first closing tag does not lie after the start tag's '>', or no '>'
                    // was found, the title is empty.
                    int j = txt.indexOf("</TITLE>");

                    if (j>i) {
                        // Offsets found in the upper-cased copy apply directly to the original,
                        // and trimming drops surrounding spaces and line breaks.
                        info = strim (info.substring (i, j));

                        dic.put (host, info);
                    } else {
                        info = "";
                    }
                } else {
                    info = "";
                }
            }
        }

        // With id, the raw unescaped title goes into page scope, where the variable declared by
        // strVariable takes it up; otherwise it is written escaped.
        if (id != null) {
            this.pageContext.setAttribute (id, info);
        } else {
            try {
                this.pageContext.getOut ().write (escapeMarkup (info));
            } catch (IOException ie) {
                throw (new JspException ("IO Error: " + ie.getMessage ()));
            }
        }

        // Every attribute returns to its default, so a reused instance keeps no URL, credentials
        // or proxy from this use.
        dropData ();

        return (EVAL_PAGE);
    }

    public void release () {
        dropData ();
    }

    private void dropData () {
        host = "";
        name = null;
        password = null;
        timeout = -1;
        proxyHost = null;
        proxyPort = null;
        id = null;
        encoding = null;
    }

    private void setBasic (URLConnection uc) {
        // The header is added only when both name and password are set.
        if ((name != null) && (password != null)) {
            uc.setRequestProperty ("Authorization", "Basic " + encode64 (name + ":" + password));
        }
    }

    // Base64 encoding for the basic authorization header
    private String encode64 (String txt) {
        // Each three bytes form 24 bits cut into four 6-bit indexes; "a:b" is 01100001 00111010
        // 01100010, giving 24, 19, 41, 34, which is "YTpi". Bytes come from the platform default
        // charset.
        StringBuffer sb = new StringBuffer ();
        int j;
        byte[] b;
        String s;

        b = txt.getBytes ();
        j = b.length;

        for (int n = 0; n<j; n = n + 3) {
            if ((n + 2)<j){
                s = toBinaryString (b[n]) + toBinaryString (b[n + 1]) + toBinaryString (b[n + 2]);

                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (0, 6), 2)));
                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (6, 12), 2)));
                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (12, 18), 2)));
                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (18, 24), 2)));
            } else if ((n + 1)<j) {
                s = toBinaryString (b[n]) + toBinaryString (b[n + 1]) + "00";

                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (0, 6), 2)));
                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (6, 12), 2)));
                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (12, 18), 2)));
                sb.append (fillchar);
            } else {
                s = toBinaryString (b[n]) + "0000";

                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (0, 6), 2)));
                sb.append (cvt.charAt (Integer.parseInt ("00" + s.substring (6, 12), 2)));
                sb.append (fillchar);
                sb.append (fillchar);
            }
        }

        return (sb.toString ());
    }

    private String toBinaryString (byte n) {
        String s;

        s = Integer.toBinaryString (n);

        // For a negative byte Integer.toBinaryString gives the 32-bit two's complement, so only
        // the low 8 bits are kept; -1 gives eight ones.
        if (n<0) {
            s = s.substring (s.length () - 8);
        }

        // Short results are left-padded to eight digits, so 5 becomes 00000101.
        while (s.length ()<8) {
            s = "0" + s;
        }

        return (s);
    }

    private String doGetPost () {

        // These are JVM-wide system properties, so they apply to every later connection in the
        // process, not just this tag; the JVM may have read them already, so doGet also sets the
        // timeout on its own connection. A timeout of zero or less leaves them unchanged.
        if (timeout>0) {
            Properties pp = System.getProperties ();
            pp.put ("sun.net.client.defaultConnectTimeout", "" + timeout);
            pp.put ("sun.net.client.defaultReadTimeout", "" + timeout);
            System.setProperties (pp);
        }

        // Set only when both values are given; like the timeouts, they then stay set for the whole
        // JVM, including later fetches that name no proxy.
        if ((proxyHost != null) && (proxyPort != null)) {
            Properties pp = System.getProperties ();
            pp.put ("proxySet", "true");
            pp.put ("proxyHost", proxyHost);
            pp.put ("proxyPort", proxyPort);
            System.setProperties (pp);
        }

        return (doGet ());
    }

    private String doGet () {
        BufferedReader br = null;
        URL url = null;
        URLConnection uc = null;
        String line = "";
        String all = "";

        try{
            // Any failure here, such as a malformed or empty host, yields an empty result.
            url = new URL (host);
            uc = url.openConnection ();
            uc.setDoInput (true);
            uc.setUseCaches (false);

            if (timeout>0) {
                // The long is capped at Integer.MAX_VALUE before the cast, so a value such as
                // 5000000000 cannot wrap to a wrong number.
                uc.setConnectTimeout ((int)Math.min (timeout, Integer.MAX_VALUE));
                uc.setReadTimeout ((int)Math.min (timeout, Integer.MAX_VALUE));
            }

            setBasic (uc);
        } catch (Exception e) {
            return ("");
        }

        InputStream in = null;

        try {
            // Reading this header opens the connection; a content encoding that mentions gzip
            // wraps the stream in a decompressor before characters are decoded.
            String contentEncoding = uc.getContentEncoding ();

            boolean gzip = (contentEncoding != null && contentEncoding.indexOf ("gzip") >=0);

            in = uc.getInputStream ();

            if (gzip) {
                br = new BufferedReader (getInputStreamReader (new GZIPInputStream (in)));
            } else {
                br = new BufferedReader (getInputStreamReader (in));
            }

            while (true) {
                try {
                    line = br.readLine ();

                    if (line != null) {
                        // Lines are rejoined with the platform separator, so the result ends with
                        // one and the page's own CR or LF endings are replaced.
                        all = all + line + NEWLINE;
                    } else {
                        break;
                    }

                } catch (Exception ie) {
                    // A read error ends the loop but keeps the lines read so far.
                    break;
                }
            }

            br.close ();
        } catch (Exception e) {
            // The stream may be open without a reader around it yet, so it is closed on its own.
            if (in != null) {
                try {
                    in.close ();
                } catch (IOException ce) {
                }
            }

            return ("");
        }

        return (all);
    }

    private InputStreamReader getInputStreamReader (InputStream is) throws UnsupportedEncodingException {
        // Without an encoding the platform default charset is used; an unknown name throws, and
        // doGet turns that into an empty result.
        if (encoding == null) {
            return (new InputStreamReader (is));
        } else {
            return (new InputStreamReader (is, encoding));
        }
    }

    private String strim (String txt) {
        // Trims the end first, then the start.
        return (ltrim (rtrim (txt)));
    }

    // Title content is character data: tags are literal text, entity references stay as they are
    private String escapeMarkup (String txt) {
        // For example a<b>"c' becomes a&lt;b&gt;&quot;c&#39;.
        StringBuffer sb = new StringBuffer (txt.length ());

        for (int n = 0; n < txt.length (); n++) {
            char ch = txt.charAt (n);

            if (ch == '<') {
                sb.append ("&lt;");
            } else if (ch == '>') {
                sb.append ("&gt;");
            } else if (ch == '"') {
                sb.append ("&quot;");
            } else if (ch == '\'') {
                sb.append ("&#39;");
            } else {
                sb.append (ch);
            }
        }

        return (sb.toString ());
    }

    private String ltrim (String txt) {
        // Starts from String.trim, then strips any leading space, tab, CR or LF.
        String str = txt.trim ();
        char r = ' ';

        while (str.length () > 0) {
            r = str.charAt (0);

            if (r == ' ' || r == '\t' || r == '\r' || r == '\n') {
                str = str.substring (1);
            } else {
                 break;
            }
        }

        return (str);
    }

    private String rtrim (String txt) {
        // Same as ltrim but strips from the end.
        String str = txt.trim ();
        char r = ' ';
        int n;

        while (str.length () > 0) {
            n = str.length () - 1;
            r = str.charAt (n);

            if (r == ' ' || r == '\t' || r == '\r' || r == '\n') {
                str = str.substring (0, n);
            } else {
                 break;
            }
        }

        return (str);
    }
}
