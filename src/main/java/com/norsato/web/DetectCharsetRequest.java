/*
 * Detects which charset a request's query string was percent-encoded with and, when it is not
 * UTF-8, wraps the request so query parameters are decoded with that charset. checkEncoding scans
 * the escaped bytes and answers "UTF-16" on a %u escape, "GBK" when byte runs break UTF-8
 * lead/continuation rules or stop mid-sequence, and "UTF-8" otherwise. fixQueryEncoding and
 * wrapQueryEncoding build the wrapper. The wrapper keeps the query string seen at construction and
 * parses it into m_Params the first time a parameter is read or set. Names not found there fall
 * back to the wrapped request.
 */
package com.norsato.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DetectCharsetRequest extends HttpServletRequestWrapper {
    /**
     * Charset used by initParams: "UTF-16" selects the hand-written %u decoder, any other name is
     * passed to URLDecoder.
     */
    final String m_Charset;
    /**
     * Captured once in the constructor; getQueryString returns this instead of asking the wrapped
     * request again.
     */
    final String m_QueryString;
    /**
     * Null until the first getParameter, getParameterNames or setParameter call triggers
     * initParams.
     */
    Map<String, String> m_Params;

    /**
     * Returns the _hexTable0_f entry for ch, or -1 when ch lies past the end of the table or its
     * entry is -1, so callers only need one negative check.
     */
    public static final int charAsHex(char ch) {
        if (ch < 0 || ch >= _hexTable0_f.length || -1 == _hexTable0_f[ch]) {
            return -1;
        }
        return _hexTable0_f[ch];
    }

    /**
     * check the query string is UTF, if not, return the correct charset
     */
    public static String checkEncoding(String qs) {
        // Queries that are null or shorter than 3 characters cannot hold a full %XX escape, so
        // they count as UTF-8.
        String encode = "UTF-8";
        if ((null == qs) || (qs.length() < 3)) {
            return encode;
        }

        // continuation bytes still expected for the current UTF-8 sequence,
        // 0xFF once the query turned out not to be UTF-8
        int octets = 0;
        int current = 0;

        // The outer loop stops as soon as octets is non-zero, so the first broken or unfinished
        // UTF-8 sequence ends the scan.
        while (0 == octets) {
            current = qs.indexOf('%', current);
            if (-1 == current) {
                break;
            }

            // Walks one run of back-to-back %XX escapes; a plain character between escapes ends
            // the run.
            while (current + 2 < qs.length() && '%' == qs.charAt(current)) {
                char ch = qs.charAt(current + 1);
                if (('u' == ch) || ('U' == ch)) {
                    return "UTF-16";
                }
                int b = charAsHex(ch);
                if (-1 == b) {
                    break;
                }
                // Joins the two characters after '%' into the byte b.
                b = b << 4 | charAsHex(qs.charAt(current + 2));
                if (0 == octets) {
                    // ASCII
                    if (b < 0x80) {
                        current += 3;
                        continue;
                    } else {
                        // Counts the leading 1 bits of the lead byte by shifting left until bit 7
                        // is clear. For b = 0xE4: 0x1C8 (1), 0x390 (2), 0x720 (3, bit 7 clear), so
                        // octets ends at 2 after the decrement. For b = 0xC3 it ends at 1.
                        do {
                            b <<= 0x01;
                            ++octets;
                        } while ((b & 0x80) != 0);
                        --octets;
                        // A byte with a single leading 1 bit, such as 0x80, is a continuation byte
                        // with no lead byte before it, so the query is marked as not UTF-8.
                        if (0 == octets) {
                            octets = 0xFF;
                            break;
                        }
                        current += 3;
                        continue;
                    }
                } else {
                    // Only bytes of the form 10xxxxxx count as continuation bytes; each one lowers
                    // the number still expected.
                    if (0x80 == (b & 0xC0)) {
                        --octets;
                        current += 3;
                        continue;
                        // not utf8
                    } else {
                        octets = 0xFF;
                        break;
                    }
                }
            }
            // With octets still 0, the scan goes on from the next '%'. In "a=%E4%B8x" the run ends
            // at 'x' with octets 1, and the outer loop stops.
            if (current >= qs.length()) {
                break;
            }
            // Steps past a '%' the run stopped on, such as one followed by a character charAsHex
            // rejects, so indexOf does not find the same '%' again and loop forever.
            if ('%' == qs.charAt(current)) {
                ++current;
            }
        }

        // Covers both 0xFF (invalid) and a sequence cut short, so any result other than UTF-8 or
        // UTF-16 is GBK.
        if (octets > 0) {
            encode = "GBK";
        }

        return encode;
    }

    /**
     * @param request
     * @return the request itself, or a DetectCharsetRequest when the query is
     *         not UTF-8
     */
    public static HttpServletRequest fixQueryEncoding(HttpServletRequest request) {
        // Already wrapped requests are returned unchanged, so calling this twice does not stack
        // wrappers.
        if (request instanceof DetectCharsetRequest) {
            return request;
        }

        String query = request.getQueryString();
        if ((null == query) || (query.length() < 3)) {
            return request;
        }

        String encode = checkEncoding(query);
        if ("UTF-8".equals(encode)) {
            return request;
        }

        DetectCharsetRequest newrequest = new DetectCharsetRequest(request, encode);
        // Unlike the GBK path, setCharacterEncoding is not called here.
        if ("UTF-16".equals(encode)) {
            // Jetty can't decode %u: read as ISO-8859-1, such an ASCII query still
            // gives it the right names, and a form body keeps its own charset
            request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
            return newrequest;
        }

        // tell Jetty which charset the query is encoded with
        request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", encode);
        try {
            // An unsupported charset is ignored; the wrapper is still returned and decodes the
            // query itself.
            request.setCharacterEncoding(encode);
        } catch (UnsupportedEncodingException uee) {
        }

        return newrequest;
    }

    /**
     * @param request
     * @return a muteable HttpServletRequest
     */
    public static DetectCharsetRequest wrapQueryEncoding(HttpServletRequest request) {
        // Unlike fixQueryEncoding, this always wraps, even for UTF-8 or a null query, so callers
        // can rely on setParameter.
        String query = request.getQueryString();
        String encode = checkEncoding(query);

        return new DetectCharsetRequest(request, encode);
    }

    public DetectCharsetRequest(HttpServletRequest req, String charset) {
        super(req);
        m_Charset = charset;

        m_QueryString = req.getQueryString();
    }

    @Override
    public String getParameter(String name) {
        if (null == m_Params) {
            initParams();
        }
        // Names absent from the parsed query, such as form-body fields, are answered by the
        // wrapped request.
        if (!m_Params.containsKey(name)) {
            return super.getParameter(name);
        }
        return m_Params.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Delegates unchanged, so values decoded into m_Params or added by setParameter do not
        // show up in this map.
        return super.getParameterMap();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        if (null == m_Params) {
            initParams();
        }
        // Union of the parsed names and the wrapped request's names; a name present in both
        // appears once.
        Set<String> names = new HashSet<String>(m_Params.keySet());
        names.addAll(Collections.list((Enumeration<String>) super.getParameterNames()));
        return Collections.enumeration(names);
    }

    protected void initParams() {
        m_Params = new HashMap<String, String>();
        String query = m_QueryString;
        if (null == query || query.length() == 0) {
            return;
        }

        // Splits the query into name=value pairs. A name runs from start to the next '=' and is
        // trimmed but never decoded. The value runs to the next '&' or the end. A later duplicate
        // name replaces the earlier value.
        int start = 0, end = 0;
        String name;
        String value;
        StringBuilder vb;
        while (start < query.length()) {
            int current = start;
            end = query.indexOf('=', start);
            if (end == -1) {
                // With no '=' left, the rest of the query is not parsed.
                break;
            }
            name = query.substring(current, end);
            name = name.trim();

            current = ++end; // skip the '='
            end = query.indexOf('&', end);
            if (end == -1) {
                end = query.length();
            }
            value = query.substring(current, end);
            start = ++end; // skip the '&'
            // Values of two characters or fewer cannot hold an escape and are stored raw and
            // untrimmed.
            if (value == null || value.length() <= 2) {
                m_Params.put(name, value);
                continue;
            }

            value = value.trim();

            try {
                if ("UTF-16".equals(m_Charset)) {
                    vb = new StringBuilder(value.length());
                    // Decodes %uXXXX to one char and %XX to one char holding that byte. A '%'
                    // without two valid characters after it is kept as a literal, and '+' is left
                    // as is.
                    for (int i = 0; i < value.length(); ++i) {
                        char ch = value.charAt(i);
                        if ('%' != ch) {
                            vb.append(ch);
                        } else if (i + 3 <= value.length()) {
                            ch = value.charAt(i + 1);
                            // The i + 6 bound ensures all four characters after "%u" exist before
                            // they are read.
                            if ((('u' == ch) || ('U' == ch)) && (i + 6 <= value.length())) {
                                int v = charAsHex(value.charAt(i + 2)) << 12 | charAsHex(value.charAt(i + 3)) << 8 | charAsHex(value.charAt(i + 4)) << 4 | charAsHex(value.charAt(i + 5));
                                // A -1 from any of the four charAsHex calls makes the combined
                                // value negative, so any invalid character yields '?'.
                                if (v < 0) {
                                    vb.append('?');
                                } else {
                                    vb.append((char) v);
                                }
                                i += 5;
                            } else if ((charAsHex(ch) >= 0) && (charAsHex(value.charAt(i + 2)) >= 0)) {
                                vb.append((char) (charAsHex(ch) << 4 | charAsHex(value.charAt(i + 2))));
                                i += 2;
                            } else {
                                vb.append('%');
                            }
                        } else {
                            vb.append(ch);
                        }
                    }
                    value = vb.toString();
                } else {
                    // URLDecoder also turns '+' into a space.
                    value = URLDecoder.decode(value, m_Charset);
                }
            } catch (Exception e) {
            }

            m_Params.put(name, value);
        }
    }

    public void setParameter(String name, String value) {
        if (null == m_Params) {
            initParams();
        }
        // Overrides the parsed value for later getParameter and getParameterNames calls; the
        // wrapped request is not changed.
        m_Params.put(name, value);
    }

    @Override
    public String getQueryString() {
        return m_QueryString;
    }

    /**
     * Lookup table behind charAsHex.
     */
    static final int[] _hexTable0_f = new int[103];

    static {
        _hexTable0_f[0] = -1;
        _hexTable0_f[1] = -1;
        _hexTable0_f[2] = -1;
        _hexTable0_f[3] = -1;
        _hexTable0_f[4] = -1;
        _hexTable0_f[5] = -1;
        _hexTable0_f[6] = -1;
        _hexTable0_f[7] = -1;
        _hexTable0_f[8] = -1;
        _hexTable0_f[9] = -1;
        _hexTable0_f[10] = -1;
        _hexTable0_f[11] = -1;
        _hexTable0_f[12] = -1;
        _hexTable0_f[13] = -1;
        _hexTable0_f[14] = -1;
        _hexTable0_f[15] = -1;
        _hexTable0_f[16] = -1;
        _hexTable0_f[17] = -1;
        _hexTable0_f[18] = -1;
        _hexTable0_f[19] = -1;
        _hexTable0_f[20] = -1;
        _hexTable0_f[21] = -1;
        _hexTable0_f[22] = -1;
        _hexTable0_f[23] = -1;
        _hexTable0_f[24] = -1;
        _hexTable0_f[25] = -1;
        _hexTable0_f[26] = -1;
        _hexTable0_f[27] = -1;
        _hexTable0_f[28] = -1;
        _hexTable0_f[29] = -1;
        _hexTable0_f[30] = -1;
        _hexTable0_f[31] = -1;
        _hexTable0_f[32] = -1;
        _hexTable0_f[33] = -1;
        _hexTable0_f[34] = -1;
        _hexTable0_f[35] = -1;
        _hexTable0_f[36] = -1;
        _hexTable0_f[37] = -1;
        _hexTable0_f[38] = -1;
        _hexTable0_f[39] = -1;
        _hexTable0_f[40] = -1;
        _hexTable0_f[41] = -1;
        _hexTable0_f[42] = -1;
        _hexTable0_f[43] = -1;
        _hexTable0_f[44] = -1;
        _hexTable0_f[45] = -1;
        _hexTable0_f[46] = -1;
        _hexTable0_f[47] = -1;
        _hexTable0_f[49] = 1;
        _hexTable0_f[50] = 2;
        _hexTable0_f[51] = 3;
        _hexTable0_f[52] = 4;
        _hexTable0_f[53] = 5;
        _hexTable0_f[54] = 6;
        _hexTable0_f[55] = 7;
        _hexTable0_f[56] = 8;
        _hexTable0_f[57] = 9;
        _hexTable0_f[58] = -1;
        _hexTable0_f[59] = -1;
        _hexTable0_f[60] = -1;
        _hexTable0_f[61] = -1;
        _hexTable0_f[62] = -1;
        _hexTable0_f[63] = -1;
        _hexTable0_f[64] = -1;
        _hexTable0_f[65] = 10;
        _hexTable0_f[66] = 11;
        _hexTable0_f[67] = 12;
        _hexTable0_f[68] = 13;
        _hexTable0_f[69] = 14;
        _hexTable0_f[70] = 15;
        _hexTable0_f[71] = -1;
        _hexTable0_f[72] = -1;
        _hexTable0_f[73] = -1;
        _hexTable0_f[74] = -1;
        _hexTable0_f[75] = -1;
        _hexTable0_f[76] = -1;
        _hexTable0_f[77] = -1;
        _hexTable0_f[78] = -1;
        _hexTable0_f[79] = -1;
        _hexTable0_f[80] = -1;
        _hexTable0_f[81] = -1;
        _hexTable0_f[82] = -1;
        _hexTable0_f[83] = -1;
        _hexTable0_f[84] = -1;
        _hexTable0_f[85] = -1;
        _hexTable0_f[86] = -1;
        _hexTable0_f[87] = -1;
        _hexTable0_f[88] = -1;
        _hexTable0_f[89] = -1;
        _hexTable0_f[90] = -1;
        _hexTable0_f[91] = -1;
        _hexTable0_f[92] = -1;
        _hexTable0_f[93] = -1;
        _hexTable0_f[94] = -1;
        _hexTable0_f[95] = -1;
        _hexTable0_f[96] = -1;
        _hexTable0_f[97] = 10;
        _hexTable0_f[98] = 11;
        _hexTable0_f[99] = 12;
        _hexTable0_f[100] = 13;
        _hexTable0_f[101] = 14;
        _hexTable0_f[102] = 15;
    }
}
