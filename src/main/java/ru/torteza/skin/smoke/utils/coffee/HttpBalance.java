/*
 * Asks a remote billing endpoint over plain HTTP for the balance of a given point, reads the whole
 * response body into one string, and pulls three quoted attribute values out of it by text search.
 * A nonzero payable value is raised as an insufficient-funds exception; otherwise the values are
 * only logged. Failures are logged under the "pay" logger and rethrown to the caller.
 */
package ru.torteza.skin.smoke.utils.coffee;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class HttpBalance {
    private static final Logger log = Logger.getLogger("pay");
    private static final String domain = "billing.example";

    /**
     * Returns normally only when the status is 200 and payable is zero, so callers learn the
     * result from whether an exception is thrown.
     */
    public static void checkBalance(int point) throws Exception {
        try {
            String urlStr = "http://" + domain + "/api/balance.php?point=" + point;
            URL url = new URL(urlStr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String inputLine;
                    // readLine drops line terminators, so the joined body has no newlines between
                    // lines.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }

                String xml = response.toString();

                // Attribute values are taken directly from the response text
                int codeIndex = xml.indexOf("code=\"") + 6;
                // The +6 skips the six characters of code=" so the value starts after the opening
                // quote; if the attribute is absent, indexOf gives -1 and reading starts at index
                // 5.
                int codeEndIndex = xml.indexOf("\"", codeIndex);
                int code = Integer.parseInt(xml.substring(codeIndex, codeEndIndex));

                // 9 is the length of payable=" including its quote.
                int payableIndex = xml.indexOf("payable=\"") + 9;
                int payableEndIndex = xml.indexOf("\"", payableIndex);
                int payable = Integer.parseInt(xml.substring(payableIndex, payableEndIndex));

                // balance=" is also nine characters long.
                int balanceIndex = xml.indexOf("balance=\"") + 9;
                int balanceEndIndex = xml.indexOf("\"", balanceIndex);
                int balance = Integer.parseInt(xml.substring(balanceIndex, balanceEndIndex));

                // For example, payable="0" only logs, while payable="15" throws.
                if(payable != 0) {
                    log.info("BALANCE: Fonduri insuficiente");
                    log.info("BALANCE: Code: " + code + ", Payable: " + payable + ", Balance: " + balance);
                    throw new Exception("Fonduri insuficiente");
                } else {
                    log.info("BALANCE: Code: " + code + ", Payable: " + payable + ", Balance: " + balance);
                }

            } else {
                log.error("BALANCE: Error in request");
                throw new Exception("Eroare in timpul cererii online");
            }

        } catch (Exception e) {
            // Also catches number-parsing and I/O failures, and rethrows the same exception
            // unchanged after logging its message.
            log.error("Error: " + e.getMessage());
            throw e;
        }
    }
}
