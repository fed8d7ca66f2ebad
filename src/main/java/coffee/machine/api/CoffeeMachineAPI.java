/*
 * CoffeeMachineAPI talks to the machine over one TCP socket using fixed-layout byte messages. Each
 * request method fills a byte array whose first byte is the command code and whose second byte is
 * the count of bytes that follow. For example, makeDrink sends 7 bytes with byte 1 set to 5. The
 * array is wrapped in a Message that also carries the command and the exact answer length to
 * expect. run sends it through sendMessage, which reads exactly that many bytes, and getResult
 * decodes them by command into the matching Answer subtype. connect must have succeeded before any
 * request, or sendMessage fails with "Connection error".
 */
package coffee.machine.api;

import coffee.machine.model.Answer.Answer;
import coffee.machine.model.Answer.ChangeModeAnswer;
import coffee.machine.model.Answer.FullnessContainerAnswer;
import coffee.machine.model.Answer.FullnessUpdateContainerAnswer;
import coffee.machine.model.Answer.GetRecipeAnswer;
import coffee.machine.model.Answer.IsReadyForPrepareAnswer;
import coffee.machine.model.Answer.PrepareDrinkAnswer;
import coffee.machine.model.Answer.StatusCMAnswer;
import coffee.machine.model.Answer.ToppingAnswer;
import coffee.machine.model.Message;
import coffee.machine.model.code.Command;
import coffee.machine.utils.Converter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class CoffeeMachineAPI {

    private final String host;

    private final int port;

    /**
     * Stays null until connect, which assigns a fresh Socket on each call.
     */
    private Socket socket = null;

    private final Logger log = Logger.getLogger("pay");

    public CoffeeMachineAPI(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket();
        log.info("Open connection");
        // Uses a 2000 ms timeout. If the connection fails, the IOException propagates and the new
        // socket stays unconnected, so isConnected remains false.
        socket.connect(new InetSocketAddress(host, port), 2000);
    }

    /**
     * Returns true when no socket was ever created. A failure while closing is only logged, and
     * the result then reflects whatever isClosed reports.
     */
    public boolean closeSocket() {
        if (socket != null) {
            try {
                log.info("Close connection");
                socket.close();
            } catch (Exception ex) { log.error(ex); }
            return socket.isClosed();
        }
        return true;
    }

    /**
     * The isClosed check is needed because Socket.isConnected keeps returning true after a
     * connected socket has been closed.
     */
    public boolean isConnected() { return socket != null && socket.isConnected() && !socket.isClosed(); }

    //Ready for prepare drink query
    public Answer isReadyForPrepare(int drink, int sugar) throws Exception {

        log.info("Check available for prepare drink " + drink + ", sugar: " + sugar);

        byte[] request = new byte[5];

        request[0] = 10;
        request[1] = 3;

        // The drink number takes two bytes from Converter.toUInt8. Sugar is a single byte cast, so
        // only its low 8 bits are sent.
        final byte[] tmp = Converter.toUInt8(drink);
        request[2] = tmp[0];
        request[3] = tmp[1];

        request[4] = (byte) sugar;

        // The machine's reply to this command is expected to be exactly 12 bytes.
        final Message message = new Message(10, 12, request);

        return run(message);
    }

    public Answer makeDrink(int drink, int sugar, int toppingNo) throws Exception {

        log.info("Prepare drink: " + drink + ", sugar: " + sugar + ", toppingNo: " + toppingNo);

        byte[] request = new byte[7];

        request[0] = 9;
        request[1] = 5;

        // drink
        byte[] tmp = Converter.toUInt8(drink);
        request[2] = tmp[0];
        request[3] = tmp[1];

        // sugar
        request[4] = (byte) sugar;

        //topping
        tmp = Converter.toUInt8(toppingNo);
        request[5] = tmp[0];
        request[6] = tmp[1];

        final Message message = new Message(9, 12, request);

        return run(message);
    }

    public Answer getStatus() throws Exception {

        log.info("Request status");

        byte[] request = new byte[2];

        request[0] = 1;
        request[1] = 0;

        // Status answers are 13 bytes long; getResult's case 1 reads them as 3 single bytes plus 5
        // two-byte values.
        final Message message = new Message(1, 13, request);

        return run(message);
    }

    public Answer changeMode(int codeMode) throws Exception {

        log.info("Change mode to " + codeMode);

        byte[] request = new byte[3];

        request[0] = 2;
        request[1] = 1;
        // The mode is sent as one byte, and a 4-byte answer is expected.
        request[2] = (byte) codeMode;

        final Message message = new Message(2, 4, request);

        return run(message);
    }

    public Answer getFullnessContainer(int container) throws Exception {

        log.info("Get fullness of container " + container);

        byte[] request = new byte[3];

        request[0] = 8;
        request[1] = 1;
        // The container index is one byte. The 12-byte answer holds 4 header bytes and an 8-byte
        // fullness value.
        request[2] = (byte) container;

        final Message message = new Message(8, 12, request);

        return run(message);
    }

    public Answer updateFullness(int container, double fullness) throws Exception {

        log.info("Set fullness of containers ");

        // Converter.toFloat8 yields 8 bytes, which are sent last-first. getResult reverses answer
        // bytes the same way before calling Converter.toFloat8, so both directions use the same
        // order relative to Converter.
        final byte[] f = Converter.toFloat8(fullness);

        final byte[] request = new byte[11];

        request[0] = 7;
        request[1] = 9;
        request[2] = (byte) container;
        // fullness bytes go out in reversed order
        request[3] = f[7];
        request[4] = f[6];
        request[5] = f[5];
        request[6] = f[4];
        request[7] = f[3];
        request[8] = f[2];
        request[9] = f[1];
        request[10] = f[0];

        final Message message = new Message(7, 12, request);

        return run(message);
    }

    public Answer getRecipeDrink(int drink) throws Exception {

        log.info("Get recipe of drink " + drink);

        byte[] request = new byte[4];

        request[0] = 11;
        request[1] = 2;

        final byte[] tmp = Converter.toUInt8(drink);
        request[2] = tmp[0];
        request[3] = tmp[1];

        // Recipe answers are 181 bytes long, the largest fixed size here.
        final Message message = new Message(11, 181, request);

        return run(message);
    }

    public Answer getTopping(int toppingNo) throws Exception {

        log.info("Get topping #" + toppingNo);

        byte[] request = new byte[3];

        request[0] = 12;
        request[1] = 1;
        request[2] = (byte) toppingNo;

        // The 73-byte answer is 9 bytes of numbers followed by a 64-byte text field.
        final Message message = new Message(12, 73, request);

        return run(message);
    }

    /**
     * Decodes the answer by command number. Bytes copied directly are signed, so 200 becomes -56.
     * Fields passed through (x + 256) % 256 are unsigned, so -1 becomes 255.
     */
    private Answer getResult(byte[] answer, int command) throws UnsupportedEncodingException {
        log.info("Transform answer " + new String(answer) + " " + Arrays.toString(answer));

        int[] res;

        switch (command) {
            case 1:
                // The 13 status bytes become 8 ints: 3 single bytes, then 5 values from the byte
                // pairs at 3-4, 5-6, 7-8, 9-10 and 11-12.
                res = new int[8];

                res[0] = answer[0];
                res[1] = answer[1];
                res[2] = answer[2];

                for (int i = 3, k = 3; i < res.length; i++) {
                    res[i] = Converter.toUInt16(answer[k], answer[k + 1]);
                    k += 2;
                }

                return new StatusCMAnswer(res);
            case 2:

                res = new int[4];
                for (int i = 0; i < res.length; i++) {
                    res[i] = answer[i];
                }

                return new ChangeModeAnswer(res);

            case 7:

                // The first 4 bytes are copied as-is and the remaining 8 are reversed into the
                // fullness double.
                res = new int[4];

                for (int i = 0; i < 4; i++) {
                    res[i] = answer[i];
                }

                byte[] b = new byte[8];
                int j = 7;
                for (int i = 4; i < answer.length; i++) {
                    b[j] = answer[i];
                    j--;
                }

                return new FullnessUpdateContainerAnswer(res, Converter.toFloat8(b));

            case 8:

                // Only the first 4 of the 12 slots are filled; the others stay 0.
                res = new int[12];

                for (int i = 0; i < 4; i++) {
                    res[i] = answer[i];
                }

                b = new byte[8];
                j = 7;

                for (int i = 4; i < answer.length; i++) {
                    b[j] = answer[i];
                    j--;
                }

                return new FullnessContainerAnswer(res, Converter.toFloat8(b));

            case 9:

                res = new int[answer.length];
                for (int i = 0; i < res.length; i++) {
                    res[i] = answer[i];
                }

                return new PrepareDrinkAnswer(res);

            case 10:

                res = new int[answer.length];
                for (int i = 0; i < res.length; i++) {
                    res[i] = answer[i];
                }
                return new IsReadyForPrepareAnswer(res);
            case 11:

                // Byte 7 is the ingredient count, and a negative (high-bit) byte is treated as no
                // ingredients.
                int number = answer[7] < 0 ? 0 : (int) answer[7];

                res = new int[8 + number * 12];

                for (int i = 0; i < 3; i++) {
                    res[i] = (answer[i] + 256) % 256;
                }

                res[3] = Converter.toUInt16(answer[3], answer[4]);

                res[4] = answer[5];

                res[5] = (answer[6] + 256) % 256;
                res[6] = (number);
                res[7] = answer[8];

                final double[] amountList = new double[number];

                // Ingredient records are 17 bytes each starting at offset 9: one byte, one
                // two-byte value, an 8-byte double stored reversed, then three two-byte values.
                // For example, ingredient 1 starts at byte 26. Each record fills six int slots,
                // and the slot at 10 + i*6 is left 0 because the double goes into amountList
                // instead.
                for (int i = 0; i < number; i++) {
                    res[8 + i * 6] = (answer[9 + i * 17] + 256) % 256;
                    res[9 + i * 6] = Converter.toUInt16(answer[10 + i * 17], answer[11 + i * 17]);
                    res[10 + i * 6] = 0;

                    b = new byte[8];
                    j = 7;

                    for (int l = 0; l < 8; l++) {
                        b[j] = answer[12 + l + i * 17];
                        j--;
                    }

                    amountList[i] = Converter.toFloat8(b);

                    res[11 + i * 6] = Converter.toUInt16(answer[20 + i * 17], answer[21 + i * 17]);
                    res[12 + i * 6] = Converter.toUInt16(answer[22 + i * 17], answer[23 + i * 17]);
                    res[13 + i * 6] = Converter.toUInt16(answer[24 + i * 17], answer[25 + i * 17]);
                }

                // The last 104 bytes are passed through raw. With a 181-byte answer they start at
                // byte 77, which is where a fourth ingredient record ends (9 + 4*17).
                final byte[] add = new byte[104];
                System.arraycopy(answer, answer.length - 104, add, 0, 104);

                return new GetRecipeAnswer(res, add, amountList);

            case 12:

                // Three single bytes and three two-byte values from bytes 3 to 8, followed by text
                // from byte 9.
                res = new int[6];

                res[0] = answer[0];
                res[1] = answer[1];
                res[2] = answer[2];

                int k = 3;
                for (int i = 3; i < res.length; i++) {
                    res[i] = Converter.toUInt16(answer[k], answer[k + 1]);
                    k += 2;
                }

                // The text ends at the first zero byte within the 64 bytes after offset 9, or
                // after all 64 bytes if none is zero. It is decoded with the platform default
                // charset and trimmed.
                int lastTextIndex = 64;

                for (int i = 0; i < lastTextIndex; i++) {
                    if (answer[9 + i] == 0) {
                        lastTextIndex = i;
                        break;
                    }
                }

                return new ToppingAnswer(res, new String(Arrays.copyOfRange(answer, 9, 9 + lastTextIndex)).trim());

        }

        // A command number without a case yields null.
        return null;
    }

    private Answer run(Message request) throws Exception {

        // The Message supplies all three inputs: the bytes to send, the answer length to read, and
        // the command number that selects the decoder.
        return getResult(sendMessage(request.getRequest(), request.getAnswerSize()), request.getCommand());
    }

    /**
     * Public and usable with raw bytes. The answer array is sized in advance, and readFully blocks
     * until it is completely filled.
     */
    public byte[] sendMessage(byte[] request, int sizeAnswer) throws Exception {

        byte[] answer = new byte[sizeAnswer];

        try {
            // Byte 0 of every request is its command code, which Command.getString names for the
            // log.
            log.info("Send message with command " + Command.getString(request[0]));

            socket.getOutputStream().write(request);
            socket.getOutputStream().flush();

            log.info("Receive answer for command " + Command.getString(request[0]));

            // The answer is read in full. Any failure closes the socket and is rethrown
            // as a plain "Connection error". After that isConnected is false, so the next
            // CoffeeMachine call reconnects.
            new DataInputStream(socket.getInputStream()).readFully(answer);
        } catch (Exception e) {
            closeSocket();
            throw new Exception("Connection error");
        }

        return answer;
    }
}
