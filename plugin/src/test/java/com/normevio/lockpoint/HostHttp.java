package com.normevio.lockpoint;

import com.atlassian.confluence.host.ConfluenceHost;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Test code only: HTTP requests to the running stand-in Confluence, as curl would send them. */
public final class HostHttp {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HostHttp() {
    }

    /**
     * Sends the request as the seed user (whose password is the name; anonymous when null), with a
     * body when one is given and the headers as name, value pairs.
     */
    public static HttpResponse<String> send(ConfluenceHost host, String user, String method, String path,
                                            String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
