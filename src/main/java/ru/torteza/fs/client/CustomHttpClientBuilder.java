/*
 * Preconfigures an Apache HttpClient builder that callers finish with build(). It creates a TLS
 * context, registers plain and TLS socket factories in a single-connection manager, and sets
 * timeouts, retries, buffer size, user agent and no compression. Checked exceptions from the TLS
 * setup surface as CreateClientException, so construction either yields a configured builder or
 * fails.
 */
package ru.torteza.fs.client;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import ru.torteza.fs.client.errors.CreateClientException;

class CustomHttpClientBuilder extends HttpClientBuilder {

    /**
     * 32 * 1024 = 32768 bytes of buffer per connection.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Both timeouts are in milliseconds, so 120000 gives two minutes to connect and two minutes of
     * silence on a read before the request fails.
     */
    private static final int SOCKET_TIMEOUT = 120000;
    private static final int CONNECT_TIMEOUT = 120000;

    private static final String AGENT = "Soft-logic KkmServer Client/2.0.0";

    CustomHttpClientBuilder() throws CreateClientException {
        super();

        try {
            final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(buildSSLContext(), createVerifier());
            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory()).register("https", sslSocketFactory).build();

            // The basic manager keeps one connection, so a client built here serves one request at
            // a time, and each response must be consumed before the next request.
            final HttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);

            // Expect-continue makes POST and PUT send an Expect: 100-continue header, letting the
            // server answer before the body is sent.
            RequestConfig config = RequestConfig.custom().
                    setSocketTimeout(SOCKET_TIMEOUT)
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setExpectContinueEnabled(true)
                    .build();

            ConnectionConfig connConfig = ConnectionConfig.custom()
                    .setBufferSize(BUFFER_SIZE)
                    .build();

            setSSLSocketFactory(sslSocketFactory);
            setConnectionManager(connectionManager);
            // Allows up to 5 retries after an I/O failure; false means a request whose body was
            // already fully sent is not retried.
            setRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
            setSSLHostnameVerifier(createVerifier());
            setDefaultConnectionConfig(connConfig);
            setDefaultRequestConfig(config);
            // No Accept-Encoding is added and responses are not decompressed, so entities arrive
            // as the server sent them.
            disableContentCompression();
            setUserAgent(AGENT);


        } catch (KeyManagementException ex) {
            throw new CreateClientException("Error on create HttpClient", ex);
        } catch (KeyStoreException ex) {
            throw new CreateClientException("Error on create HttpClient", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new CreateClientException("Error on create HttpClient", ex);
        }
    }

    private static HostnameVerifier createVerifier() {
        return SSLConnectionSocketFactory.getDefaultHostnameVerifier();
    }


    /**
     * Null key managers mean no client certificate is presented; "TLS" lets the provider pick any
     * TLS version it supports.
     */
    private SSLContext buildSSLContext() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Default trust managers validate the server certificate chain
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }

}
