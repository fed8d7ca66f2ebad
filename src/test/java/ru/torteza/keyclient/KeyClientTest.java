/*
 * Runs KeyClient against a KeyServerStub bound to a port the OS picks (port 0) and checks the
 * PointKeyResult it returns. The first test also checks that X509Generator gives a Base64 X.509
 * RSA public key of 2048 bits, and that a request to the port after the stub has stopped throws
 * KeyClientException. The second test sends two requests on one client, which shows that a refusal
 * does not block the next request.
 */
package ru.torteza.keyclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import stubs.key.KeyServerStub;

public class KeyClientTest {

    /**
     * The 20 s limit turns a hung connection into a test failure instead of a stalled build.
     */
    @Test(timeout = 20000)
    public void refusalCodeIsReturnedWithoutKeysAndDeadServerFails() throws Exception {
        KeyServerStub stub = new KeyServerStub(0);
        stub.start();
        int port = stub.getPort();
        try {
            KeyClient client = new KeyClient("http://127.0.0.1:" + port + "/", 77L);
            String publicKey = X509Generator.generatePrivateKey().getPublicKey();
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
            assertEquals(2048, key.getModulus().bitLength());
            PointKeyResult r = client.sendPointKey("101", "secret", publicKey);
            // The stub answers with error code 1, and in that case the result carries no server
            // key.
            assertEquals(1, r.getError());
            assertNull(r.getOpenServerKey());
        } finally {
            stub.stop();
        }
        try {
            // The stub has been stopped, so nothing listens on the port and the call has to end in
            // KeyClientException rather than return a result.
            new KeyClient("http://127.0.0.1:" + port + "/", null).sendPointKey("101", "secret", null);
            fail("no server");
        } catch (KeyClientException expected) {
        }
    }

    /** A refusal leaves the client's one connection free, so a retry on the same client is answered. */
    @Test(timeout = 20000)
    public void retryAfterARefusalIsAnswered() throws Exception {
        KeyServerStub stub = new KeyServerStub(0);
        stub.start();
        try {
            KeyClient client = new KeyClient("http://127.0.0.1:" + stub.getPort() + "/", 77L);
            // Both calls expect code 1; the second one gets an answer at all only if the first one
            // left the connection usable.
            assertEquals(1, client.sendPointKey("101", "wrong", "request").getError());
            assertEquals(1, client.sendPointKey("101", "secret", "request").getError());
        } finally {
            stub.stop();
        }
    }
}
