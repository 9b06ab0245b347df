package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which no registry serves:
 * only the members the app calls, handing the work to httpclient's DefaultHttpClient.
 */
public final class AndroidHttpClient {

	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient() {
	}

	/**
	 * Ignores userAgent, unlike Android, which sends it as the User-Agent.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
