package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Replacement for the platform's AndroidHttpClient, which android-all no longer has: the members
 * GatewayConnection calls, handing on to Apache httpclient's DefaultHttpClient.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Only the user agent is set here, whereas Android's own newInstance also set 60-second
	 * timeouts and turned redirects off.
	 */
	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return client.getParams();
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return client.execute(request, context);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
