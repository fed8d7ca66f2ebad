/*
 * Talks to an HTTP update server through one shared Apache HttpClient. The constructor sets
 * timeouts, retries, redirects, optional credentials and an https scheme. getListInfo then fetches
 * a three-number summary from list.crc, and download fetches one item into a local file. Every
 * request is a POST carrying a header with the point number, and download can resume a partial
 * file with a Range header. The client lives until close shuts its connection manager down, so
 * close must come last.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class HttpUpdateStore implements UpdateStore {
    /**
     * Base URL, always ending in exactly one slash; item names and list.crc are appended to it
     * directly.
     */
    private String url;
    private int point;
    private DefaultHttpClient client;
    private Random rnd = new Random();
    private Logger log;
    /**
     * Create updater into update store
     * @param url
     * @param point
     * @throws CreateStoreException 
     */
    public HttpUpdateStore(String url, int point) throws CreateStoreException {
        this(url, null, null, point, null);
    }
    
    /**
     * Create updater into update store
     * @param url
     * @param point
     * @param timeout - time in milliseconds, if null then 120000
     * @throws CreateStoreException 
     */
    public HttpUpdateStore(String url, String login, String password, int point, Integer timeout) throws CreateStoreException {
        if(url == null) throw new CreateStoreException("Url not specify");
        if (point < 0) throw new CreateStoreException("Point must be positive");
        this.url = (url + "/").replaceAll("([^:])//", "$1/");
        this.point = point;
        try {
            URL u = new URL(url);
            client = new DefaultHttpClient();
            // A null timeout means 120000 ms, applied both to connecting and to waiting for data.
            client.getParams().setIntParameter("http.socket.timeout", timeout == null ? 120000 : timeout);
            client.getParams().setIntParameter("http.connection.timeout", timeout == null ? 120000 : timeout);
            client.getParams().setParameter("http.useragent", "Example updater/2.3.1");
            // Up to five retries on I/O failure, but not for requests whose body was already sent.
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, false));
            client.setRedirectStrategy(new LaxRedirectStrategy());
            // getPort returns -1 when the URL names no port, so the scheme default (80 or 443) is
            // used for the credential scope and the https scheme.
            int port = u.getPort(); 
            if (port < 0) port = u.getDefaultPort();
            // Credentials are set only when both login and password are given, and only for this
            // host and port.
            if (login != null && password != null) {
                client.getCredentialsProvider().setCredentials(
                    new AuthScope(u.getHost(), port),
                    new UsernamePasswordCredentials(login, password));
            }
            if ("https".equals(u.getProtocol())) {
                client.getConnectionManager().getSchemeRegistry().register(
                        new Scheme("https", port, SocketFactory.getFactory()));
            }
        } catch (Exception ex) {
            // Any failure here, including a malformed URL, is reported as CreateStoreException.
            throw new CreateStoreException(ex);
        }
        log = Logger.getLogger("update");
        log.setAdditivity(false);
    }
    
    @Override
    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        if (dest == null) throw new NullPointerException();
        // Offset to resume from; stays 0 unless the local file looks like an unfinished copy of
        // this item.
        long rangeBegin = 0;
        if (dest.exists()) {
            if (!dest.canWrite()) {
                throw new IOException("Can't write dest file: " + dest.getAbsolutePath());
            } else if (dest.lastModified() == item.getMtime() && dest.length() < item.getSize()) { 
                rangeBegin = dest.length(); 
            }
        } else {
            try {
                if (!dest.createNewFile()) {
                    throw new IOException("Can't create new file: " + dest.getAbsolutePath());
                }
            } catch (Exception ex) {
                throw new InvalidStoreException("Can't create new file: " + dest.getAbsolutePath(), ex);
            }
        }
        
        if (rangeBegin > 0) log.info("range begin=" + rangeBegin);
        // get from http
        HttpPost post = new HttpPost(url + item.getFilename().replace(" ", "%20") + "?rnd=" + rnd.nextInt(10000000));
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));
        if (addInfo != null && !addInfo.isEmpty()) {
            post.addHeader(new BasicHeader("X-PayLogic-Progress", addInfo));
        }
        if (rangeBegin > 0) { post.addHeader(new BasicHeader("Range", "bytes=" +rangeBegin+ "-")); }
		HttpResponse response = client.execute(post);
		int resultCode = response.getStatusLine().getStatusCode();
		if (resultCode == 404) {
			EntityUtils.consume(response.getEntity());
			throw new RemoteFileNotFoundException(item.getFilename());
		} else if (resultCode != 200 && (resultCode != 206 || rangeBegin <= 0)) {
			EntityUtils.consume(response.getEntity());
			throw new IOException("Error " + response.getStatusLine().getStatusCode() +  ", " + response.getStatusLine().getReasonPhrase());
		}

        HttpEntity entity = response.getEntity();
		if (entity != null) {
            InputStream is = entity.getContent();
            FileOutputStream fos = null;
            try {
                // Appends only when the server honoured the range with 206; a 200 reply rewrites
                // the file from the start even if a range was requested.
                fos = new FileOutputStream(dest, rangeBegin > 0 && resultCode == 206);
                byte[] buf = new byte[10000];
                // total counts only bytes from this response, so on a resumed transfer the
                // progress passed to the listener starts at 0 rather than at rangeBegin.
                int len = 0, total = 0;
                while ((len = is.read(buf)) >= 0) {
                    fos.write(buf, 0, len);
                    total += len;
                    if (listener != null) {
                        listener.onProgress(item.getFilename(), item.getSize(), total);
                    }
                }
		    } finally {
                if (fos != null) {
                    try { fos.close(); } catch(IOException ex) {}
                }
                if (is != null) {
                    try { is.close(); } catch(IOException ex) {} 
                }
            }
		}
    }

    @Override
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        HttpPost post = new HttpPost(url + "list.crc");
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));
        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == 404) {
            EntityUtils.consume(response.getEntity());
            throw new RemoteFileNotFoundException(response.getStatusLine().toString());
        } else if (response.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("Http error " + response.getStatusLine().getStatusCode());
        }
        String remoteData = EntityUtils.toString(response.getEntity());
        // The whole body must be three decimal numbers separated by single spaces; for example,
        // "123 45 678" gives ListInfo(123, 45, 678). A trailing newline or extra space fails the
        // match, and a middle value beyond int range makes parseInt throw.
        if (remoteData != null && !remoteData.isEmpty() && remoteData.matches("^(\\d+) (\\d+) (\\d+)$")) {
            String dt[] = remoteData.split(" ");
            return new ListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
        } else {
            throw new IOException("Data not correct");
        }
    }

    @Override
    public String getUrl() {
        return url; 
    }

    @Override
    public void close() {
        // After this the client can make no more requests.
        client.getConnectionManager().shutdown();
    }
        
}
