/*
 * Registers a point with a key server over HTTP(S) and parses the server's reply into a
 * PointKeyResult. The constructor stores the target URL and an optional configuration id. The HTTP
 * client is built on the first sendPointKey call and reused after that, so a malformed URL only
 * shows up then, as a KeyClientException. Each call posts a UTF-8 form, checks the status line and
 * the Result-Code header, and reads the body only when the code is 0.
 */
package ru.torteza.keyclient;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class KeyClient {
	private String url;
	/**
	 * Optional; when null the hwcode form field is left out.
	 */
	private Long configurationId;
	/**
	 * Built lazily by setClientOptions and kept for later calls.
	 */
	private DefaultHttpClient client;
	
	public KeyClient(String url, Long configurationId) {
		if(url == null || url.isEmpty()) {
			throw new IllegalArgumentException("Url not specified");
		}
		this.url = url;
		this.configurationId = configurationId;
	}
	
	/**
	 * Every transport or format failure reaches the caller as KeyClientException, because the
	 * IOExceptions thrown below are wrapped by the catch at the end. A nonzero Result-Code is not
	 * an error: it returns a result holding only that code.
	 */
	public PointKeyResult sendPointKey(String login, String password, String request) throws KeyClientException {
		if(login == null || login.isEmpty()) {
			throw new IllegalArgumentException("Нуждаюсь в login");
		}
		if(password == null || password.length() == 0) {
			throw new IllegalArgumentException("Нуждаюсь в password");			
		}
		
		// Must run before client.execute, because client stays null until this first call creates
		// it.
		setClientOptions();
		
		//
		// Out
		//
		List <NameValuePair> nvps = new LinkedList<NameValuePair>();
        nvps.add(new BasicNameValuePair("type", "point"));
        nvps.add(new BasicNameValuePair("login", login));
        nvps.add(new BasicNameValuePair("password", password));
        nvps.add(new BasicNameValuePair("request", request));
        if(configurationId != null) {
        	nvps.add(new BasicNameValuePair("hwcode", configurationId.toString()));
        }
        try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response = client.execute(post);
			if(response.getStatusLine().getStatusCode() != 200) {
				// Consuming the entity on each early exit reads out the unread body before the
				// method returns or throws.
				EntityUtils.consume(response.getEntity());
				throw new KeyClientException(response.getStatusLine().toString());
			}
			
			Header header = response.getFirstHeader("Result-Code");
			if(header == null) {
				EntityUtils.consume(response.getEntity());
				throw new KeyClientException("Не найден заголовок с именем Result-Code");
			}
			
			String value = header.getValue();
			// Only plain decimal digits pass: "0" or "17" is accepted, but "-1" or " 0" is
			// rejected before parseInt.
			if(value == null || !value.matches("^\\d+$")) {
				EntityUtils.consume(response.getEntity());
				throw new KeyClientException("Формат значения результата неверен: " + value);
			}
			
			int result = Integer.parseInt(value);
			if(result != 0) {
				EntityUtils.consume(response.getEntity());
				return new PointKeyResult(result);
			}
			
			// Result code 0 means the body carries connection data, for example
			// "host\n8080\n8443\nKEY".
			value = EntityUtils.toString(response.getEntity());
			if(value == null || value.isEmpty()) {
				throw new IOException("Отсуствует тело ответа");
			}
			
			// Java's split drops trailing empty strings, so a body ending in one newline still
			// yields 4 fields. A fifth non-empty line makes the count wrong, and the body is
			// rejected.
			String[] v = value.split("\n");
			if(v.length != 4) {
				throw new IOException("Неверный формат ответа: " + value);
			}
			if(v[0].isEmpty()) {
				throw new IOException("Неверный формат поля 'адрес сервера'");
			}
			if(!v[1].matches("^\\d+$")) {
				throw new IOException("Неверный формат поля 'http-порт'");
			}
			if(!v[2].matches("^\\d+$")) {
				throw new IOException("Неверный формат поля 'https-порт'");
			}
			if(v[3].isEmpty()) {
				throw new IOException("Неверный формат поля 'открытый ключ сервера'");
			}
			// Field 2 (the https port) is passed before field 1 (the http port), matching
			// PointKeyResult's constructor order.
			return new PointKeyResult(result, v[0], Integer.parseInt(v[2]), Integer.parseInt(v[1]), v[3]);
		} catch (IOException ex) {
			throw new KeyClientException(ex);
		} 
	}

	private void setClientOptions() throws KeyClientException {
		if(client == null) {
			try {
				URL urlTmp = new URL(url);
				client = new DefaultHttpClient();
				// The keep-alive strategy reports a duration of 0 for every response.
				client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
					@Override
					public long getKeepAliveDuration(HttpResponse hr, HttpContext hc) {
						return 0;
					}
				});
				// For https the scheme is registered on the URL's explicit port. When the URL has
				// none, getPort returns -1 and the protocol default, 443, is used instead.
				if("https".equals(urlTmp.getProtocol())) {
					int port = urlTmp.getPort();
					if(port < 0) {
						port = urlTmp.getDefaultPort();
					}
					client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", port, SocketFactory.getFactory()));
				}
				// Both the socket read timeout and the connect timeout are 30000 ms.
				client.getParams().setIntParameter("http.socket.timeout", 30000);
				client.getParams().setIntParameter("http.connection.timeout", 30000);
			} catch (Exception ex) {
				throw new KeyClientException(ex);
			}
		}
	}
}
