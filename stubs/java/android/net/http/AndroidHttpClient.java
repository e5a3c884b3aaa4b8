/*
 * Stand-in for android.net.http.AndroidHttpClient, which the platform dropped (it is not in
 * SDK 35). It holds only the members that TdiController, TdiLibrary and HubsWebImageView call,
 * and hands the requests to httpclient 4.5's DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(DefaultHttpClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Like the framework class, the client sends the given user agent and does not follow
     * redirects: HubsWebImageView follows a 302 itself.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        HttpClientParams.setRedirecting(client.getParams(), false);
        return new AndroidHttpClient(client);
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    /**
     * Releases the connection; the response stream can no longer be read after this.
     */
    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
