package com.appbox.retrofithttp;

import com.appbox.baseutils.ContextUtils;
import com.qlsp.watermelon.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking calls to the app's backend, whose address is the backend_url setting. Not for the
 * main thread.
 */
public class HttpClient {

    /** The address of a path on the backend; an absolute address stays as it is. */
    public static String url(String path) {
        // Follows URI resolution: the base's last path segment is replaced, so backend_url needs a
        // trailing slash for paths to land under it. A path starting with "/" goes to the host
        // root.
        return URI.create(ContextUtils.getContext().getString(R.string.backend_url)).resolve(path).toString();
    }

    /** GETs the path when body is null, else POSTs body as JSON; returns the answer's text. */
    public static String request(String path, String body) throws IOException {
        URL url = new URL(url(path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Five seconds each to connect and to read. A timeout surfaces as IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200 is an error, including other 2xx codes such as 204.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the non-200 throw and a failed write.
            connection.disconnect();
        }
    }
}
