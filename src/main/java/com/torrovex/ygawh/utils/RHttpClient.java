/*
 * Sends a GET request with the given name/value pairs URL-encoded into the query string, and
 * returns the whole response body decoded as UTF-8.
 */
package com.torrovex.ygawh.utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class RHttpClient {

    /**
     * GET请求，参数拼在url后，返回应答的文本
     */
    public static String HttpGetString(String url, List<NameValuePair> params) throws Exception {
        StringBuilder path = new StringBuilder(url);
        if (params != null) {
            for (NameValuePair param : params) {
                // The first pair starts the query with '?' unless the url already contains one,
                // and later pairs join with '&'. For example, id=7 and q="a b&c" give
                // ?id=7&q=a+b%26c.
                path.append(path.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection con = (HttpURLConnection) new URL(path.toString()).openConnection();
        try {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies the body in 1024-byte chunks until read reports the end of the stream.
            for (int readnum; (readnum = is.read(buf)) > 0; ) {
                out.write(buf, 0, readnum);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs whether reading succeeded or threw. An error status makes getInputStream throw,
            // so the exception reaches the caller after disconnecting.
            con.disconnect();
        }
    }
}
