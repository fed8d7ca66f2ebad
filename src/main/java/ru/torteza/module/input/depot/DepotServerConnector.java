/*
 * Fetches a JSON document from the depot server and maps it onto the given class with Gson. The
 * base URL comes from the depot.server.url setting, with a local address as the fallback, and the
 * path is appended to it unchanged.
 */
package ru.torteza.module.input.depot;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import com.google.gson.Gson;

import ru.torteza.app.configuration.AppDefaults;

/**
 * Запросы к серверу депо (HTTP, ответ в JSON); адрес сервера - настройка depot.server.url.
 */
public class DepotServerConnector {

    private DepotServerConnector() {
    }

    public static <T> T get(String path, Class<T> type) throws IOException {
        String url = AppDefaults.getInstance().getStringValue("depot.server.url", "http://127.0.0.1:18097");
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        try {
            // Any status other than 200 ends in an IOException carrying the code and the path, and
            // the body is not read.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Depot server answered " + c.getResponseCode() + " to " + path);
            }
            InputStream in = c.getInputStream();
            try {
                return new Gson().fromJson(IOUtils.toString(in, "utf-8"), type);
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs even when the status check, the read or the parsing throws.
            c.disconnect();
        }
    }
}
