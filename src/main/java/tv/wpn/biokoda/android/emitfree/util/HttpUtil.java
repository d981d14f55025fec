package tv.wpn.biokoda.android.emitfree.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Various HTTP Utils
 */
public final class HttpUtil {

    /**
     * Read input stream to string
     * @param stream input stream to read
     * @return The response received
     */
    private static String readLines(InputStream stream) {
        // Lines are joined with no separator, so a body "a\nb" comes back as "ab". A read error
        // returns an empty string, as a failed request does.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            sb.setLength(0);
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here whether reading succeeded or failed.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Read input stream to string
     * @param stream stream to read
     * @param encoding to use for decoding
     * @return The decoded response received
     */
    private static String readLinesEncoded(InputStream stream, final String encoding) {
        BufferedReader reader = null;
        try {
            // An unknown encoding name falls back to the platform default charset instead of
            // failing.
            reader = new BufferedReader(new InputStreamReader(stream, encoding));
        } catch (UnsupportedEncodingException e) {
            reader = new BufferedReader(new InputStreamReader(stream));
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // Every line gets a trailing newline, including the last, so "a\nb" becomes
                // "a\nb\n".
                sb.append("\n");
            }
        } catch (IOException e) {
            // a body cut short is no response
            sb.setLength(0);
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Fetch a URL via HTTP GET and return a decoded response
     * @param encoding to use for decoding
     * @param url to fetch
     * @return The response received
     */
    public static String getHttpEncoded(String url, final String encoding) {
        Log.d("HTTPUtil", "HTTPUtil: getHttp url: " + url);
        HttpURLConnection connection = null;
        String parsedResponse = "";
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000); // 2 second timeout
            // The timeout above bounds only connecting, not reading the body.
            parsedResponse = readLinesEncoded(connection.getInputStream(), encoding);
        } catch (Exception e) {
            Log.d("HTTPUtil", "HTTPUtil: getHTTP Exception: " + e.toString());
            if (connection != null) {
                try {
                    // After getInputStream fails on an HTTP error status, the status code can
                    // still be read. A 403 returns null. Every other failure returns an empty
                    // string, which callers cannot tell apart from an empty body.
                    if(connection.getResponseCode() == 403)
                        return null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            parsedResponse = "";
        }
        return parsedResponse;
    }

    /**
     * Fetch a URL via HTTP GET and return the response
     * @param url to fetch
     * @return The response received
     */
    public static String getHttp(String url) {
        Log.d("HTTPUtil", "HTTPUtil: getHttp url: " + url);
        HttpURLConnection connection = null;
        String parsedResponse = "";

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000); // 2 second timeout
            parsedResponse = readLines(connection.getInputStream());
        } catch (Exception e) {
            Log.d("HTTPUtil", "HTTPUtil: getHTTP Exception: " + e.toString());
            if (connection != null) {
                try {
                    // This is the same contract as getHttpEncoded: null only for 403, empty string
                    // for any other failure.
                    if(connection.getResponseCode() == 403)
                        return null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            parsedResponse = "";
        }
        return parsedResponse;
    }

    /**
     * Test a URL via HTTP GET and return the response
     * @param url to fetch
     * @return The response received
     */
    public static String testHttp(String url) {
        Log.d("HTTPUtil", "HTTPUtil: test url: " + url);
        String parsedResponse = "";

        try {
            // A plain URLConnection also accepts non-HTTP schemes. This method never returns null,
            // and errors give an empty string.
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(2000); // 2 second timeout
            parsedResponse = readLines(connection.getInputStream());
        } catch (Exception e) {
            Log.d("HTTPUtil", "HTTPUtil: getHTTP Exception: " + e.toString());
        }
        return parsedResponse;
    }

    /**
     * Post to a URL via HTTP POST
     * @param data to post
     * @param url to post
     * @return The response received
     */
    public static String postHttp(String url, String data) {
        Log.d("HTTPUtil", "HTTPUtil: postHttp url: " + url + " <- " + data);
        HttpURLConnection connection = null;
        String parsedResponse = "";

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // This makes HttpURLConnection send a POST; getOutputStream needs it.
            connection.setDoOutput(true);
            // Data is encoded with the platform default charset, and no connect timeout is set for
            // this request.
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(data);
            writer.flush();
            parsedResponse = readLines(connection.getInputStream());
        } catch (Exception e) {
            Log.d("HTTPUtil", "HTTPUtil: post Exception: " + e.toString());
            if (connection != null) {
                try {
                    // A 403 returns null; any other failure returns an empty string.
                    if(connection.getResponseCode() == 403)
                        return null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            parsedResponse = "";
        }
        return parsedResponse;
    }
}
