/*
 * Downloads update files and a list summary over HTTP from one base URL, acting as an UpdateStore.
 * The constructor checks its arguments, normalises the base URL and builds a single Apache
 * HttpClient with timeouts, retries, lax redirects and optional basic credentials for the URL's
 * host and port. Both download and getListInfo reuse that client and send POST requests carrying
 * the point header. A download resumes a local file when that file's modification time equals the
 * item's mtime. close shuts the client down, so it must be the last call.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Класс для загрузки файлов по HTTP
 */
public class HttpUpdateStore implements UpdateStore {

    /**
     * Base URL that always ends in one slash, so file names and "list.crc" are appended directly.
     */
    private String url;
    /**
     * Sent as "Pay-logic <point>" in the X-PayLogic-Update header of every request; zero is
     * accepted and negatives are rejected.
     */
    private int point;
    private CloseableHttpClient client;
    /**
     * Supplies the rnd query value (0 to 9999999), so repeated requests for the same file use
     * different URLs.
     */
    private Random rnd = new Random();
    private Logger log;

    /**
     * Создание хранилища из которого производить загрузка файлов по HTTP протоколу
     *
     * @param url   Ссылка на ресурс
     * @param point Точка обновления
     * @throws CreateStoreException Если не удалось создать клиента для протокола
     */
    public HttpUpdateStore(String url, int point) throws CreateStoreException {
        // A null timeout means 120000 ms, and null login or password means no credentials are set.
        this(url, null, null, point, null);
    }

    /**
     * Создание хранилища из которого производить загрузка файлов по HTTP протоколу
     *
     * @param url      Ссылка на ресурс
     * @param login    Логин
     * @param password Пароль
     * @param point    Точка обновления
     * @throws CreateStoreException Если не удалось создать клиента для протокола
     */
    public HttpUpdateStore(String url, String login, String password, int point, Integer timeout) throws CreateStoreException {
        if (url == null) {
            throw new CreateStoreException("Url not specify");
        }
        if (point < 0) {
            throw new CreateStoreException("Point must be positive");
        }
        this.url = (url + "/").replaceAll("([^:])//", "$1/");
        this.point = point;

        try {
            // Parses the raw argument, not the normalised field; a MalformedURLException ends up
            // as a CreateStoreException through the catch below.
            URL u = new URL(url);

            // The same value limits both connecting and waiting for data.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(timeout == null ? 120000 : timeout)
                    .setSocketTimeout(timeout == null ? 120000 : timeout)
                    .build();

            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", SocketFactory.getFactory())
                    .build();

            // BasicHttpClientConnectionManager keeps a single connection, so requests through this
            // store go one at a time. Each response body must be consumed before the next request,
            // which is why every error branch calls EntityUtils.consume.
            HttpClientConnectionManager clientConnectionManager = new BasicHttpClientConnectionManager(registry);

            HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .setConnectionManager(clientConnectionManager)
                    .setUserAgent("Soft-logic updater/2.3.1")
                    .setRetryHandler(new DefaultHttpRequestRetryHandler(5, false))
                    .setRedirectStrategy(LaxRedirectStrategy.INSTANCE);

            // getPort returns -1 when the URL has no explicit port, and the scheme default (80 or
            // 443) is then used so AuthScope matches the real endpoint.
            int port = u.getPort();

            if (port < 0) {
                port = u.getDefaultPort();
            }

            if (login != null && password != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(u.getHost(), port),
                        new UsernamePasswordCredentials(login, password));

                clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }

            client = clientBuilder.build();
        } catch (Exception ex) {
            // Any failure while building the client becomes a CreateStoreException, and log is
            // assigned only after the client is built.
            throw new CreateStoreException(ex);
        }
        log = Logger.getLogger("update");
    }

    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        if (dest == null) {
            throw new NullPointerException();
        }
        long rangeBegin = 0;

        // An existing file with the item's mtime is treated as a partial download and resumed from
        // its length. Any other existing file is deleted, and if the delete fails this is only
        // logged, because the non-append stream below truncates it anyway.
        if (dest.exists()) {
            if (!dest.canWrite()) {
                throw new IOException("Can't write dest file: " + dest.getAbsolutePath());
            }
            if (dest.lastModified() == item.getMtime()) {
                rangeBegin = dest.length();
            } else {
                boolean lResult = dest.delete();
                log.info("Found old file. Try to remove it. Success: " + lResult);
            }
        } else {
            try {
                // The IOException thrown here is caught by the handler below, so both a false
                // result and an exception end as InvalidStoreException.
                if (!dest.createNewFile()) {
                    throw new IOException("Can't create new file: " + dest.getAbsolutePath());
                }
            } catch (Exception ex) {
                throw new InvalidStoreException("Can't create new file: " + dest.getAbsolutePath(), ex);
            }
        }

        if (rangeBegin > 0)
            log.info("range begin=" + rangeBegin);

        // Only spaces are percent-encoded in the file name; other characters are appended as they
        // are.
        HttpPost post = new HttpPost(url + item.getFilename().replace(" ", "%20") + "?rnd=" + rnd.nextInt(10000000));
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));

        if (addInfo != null && !addInfo.isEmpty()) {
            post.addHeader(new BasicHeader("X-PayLogic-Progress", addInfo));
        }

        if (rangeBegin > 0) {
            // Open-ended range; for example, a 4000-byte local file asks for "bytes=4000-".
            post.addHeader(new BasicHeader("Range", "bytes=" + rangeBegin + "-"));
        }

        // Names that do not end in .xml, .js, .sh or .properties request identity encoding, so
        // only those text types may arrive compressed.
        if (!dest.getName().matches(".*\\.xml$|.*\\.js$|.*\\.sh$|.*\\.properties$")) {
            post.addHeader(new BasicHeader("Accept-Encoding", "identity"));
        }

        HttpResponse response = client.execute(post);

        log.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

        boolean canPartialContent = true;

        Header contentEncoding = response.getFirstHeader("Content-encoding");
        // Any encoding other than identity marks the body as compressed, which rules out judging
        // completeness by byte count.
        if (contentEncoding != null && !"identity".equals(contentEncoding.getValue())) {
            canPartialContent = false;
        }

        int resultCode = response.getStatusLine().getStatusCode();

        log.debug("Response status code: " + resultCode);

        if (resultCode == 404) {
            EntityUtils.consume(response.getEntity());
            throw new RemoteFileNotFoundException(item.getFilename());
        }

        // 416 means the requested range is past the end. The local file is deleted so the next
        // attempt starts from zero.
        if (resultCode == 416) {
            EntityUtils.consume(response.getEntity());
            log.error("Get code: " + resultCode + ", delete file: " + dest.delete());
            throw new IOException("Error " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }

        // A 206 is accepted only when a range was requested. A 200 carries the whole file, so
        // rangeBegin is reset and the file is overwritten instead of appended.
        if (resultCode == 200 || (resultCode == 206 && rangeBegin > 0)) {

            if (resultCode == 200) {
                rangeBegin = 0;
            }

            HttpEntity entity = response.getEntity();
            // Counts only the bytes of this response, so on a resume the listener receives bytes
            // received since rangeBegin alongside the item's full size.
            int total = 0;
            if (entity != null) {
                InputStream is = entity.getContent();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(dest, rangeBegin > 0);
                    byte[] buf = new byte[10000];
                    int len = 0;
                    while ((len = is.read(buf)) >= 0) {
                        fos.write(buf, 0, len);
                        total += len;
                        if (listener != null) {
                            listener.onProgress(item.getFilename(), item.getSize(), total);
                        }
                    }
                } finally {
                    // Close errors are swallowed so that one failed close does not prevent the
                    // other.
                    if (fos != null) try {
                        fos.close();
                    } catch (IOException e) {
                    }
                    if (is != null) try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // When the body was compressed and fewer bytes arrived than the item size, the file is
            // deleted and the call fails. For example, a size of 5000 with 3000 bytes received
            // triggers this.
            if (!canPartialContent && item.getSize() > total) {
                boolean lResult = dest.delete();
                log.error("Partial content for compressed files is not supported, delete file: " + lResult);
                throw new IOException("Partial content for compressed files is not supported");
            }
        } else {
            // Any other status, such as 206 without a range or 500, fails without touching the
            // local file.
            EntityUtils.consume(response.getEntity());
            throw new IOException("Error " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Fetches "list.crc", whose body must be exactly three decimal numbers separated by single
     * spaces. For example, "123 45 678" yields ListInfo(123, 45, 678). A middle value beyond int
     * range makes parseInt throw NumberFormatException.
     */
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        HttpPost post = new HttpPost(url + "list.crc");
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));

        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == 404) {
            EntityUtils.consume(response.getEntity());
            throw new RemoteFileNotFoundException(response.getStatusLine().toString());
        } else if (response.getStatusLine().getStatusCode() == 200) {
            // toString reads the whole entity, which releases the connection without a separate
            // consume.
            String remoteData = EntityUtils.toString(response.getEntity());
            if (remoteData == null || remoteData.isEmpty() || !remoteData.matches("^(\\d+) (\\d+) (\\d+)$")) {
                throw new IOException("Data not correct");
            }
            String[] dt = remoteData.split(" ");
            return new ListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
        } else {
            EntityUtils.consume(response.getEntity());
            throw new IOException("Http error " + response.getStatusLine().getStatusCode());
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Closes the shared client, after which download and getListInfo can no longer be used.
     */
    public void close() throws IOException {
        client.close();
    }


}
