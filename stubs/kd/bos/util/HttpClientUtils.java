// Stand-in for the platform: plain HTTP GET with the JDK client; params go into the query string.
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class HttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        StringBuilder uri = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                uri.append(sep).append(encode(param.getKey())).append('=').append(encode(value == null ? "" : value.toString()));
                sep = '&';
            }
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri.toString())).timeout(Duration.ofSeconds(30)).GET();
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (value != null) {
                    request.header(name, value);
                }
            });
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw new UncheckedIOException("GET " + url + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("GET " + url + " interrupted", e);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
