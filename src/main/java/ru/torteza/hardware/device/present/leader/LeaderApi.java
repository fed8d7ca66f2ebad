package ru.torteza.hardware.device.present.leader;

import java.io.IOException;
import java.net.Socket;

/**
 * Text protocol over TCP. Each call opens a new socket, sends one newline-terminated command and
 * closes the socket. Close errors are ignored so they never replace the result or the original
 * exception.
 */
public class LeaderApi {

    public static final int STATUS_OK = 0xCF;            //От «БПИП»: Готов к работе.
    public static final int STATUS_BUSY = 0x8F;            //От «БПИП»: Идёт процесс выдачи базы или кассеты.
    public static final int STATUS_JAMM = 0xAE;            //От «БПИП»: Произошла ошибка при выдаче базы или кассеты.
    public static final int STATUS_STALL = 0xEF;            //От «БПИП»: Произошло зависание ШД (замятие карты или базы).
    public static final int STATUS_ERROR = 0x9F;            //От «БПИП»: Ошибка ЭМЗ: изломана карта или пустая база, либо ошибка ШД.
    public static final int STATUS_EMPTY = 0xdf;            //От «БПИП»: Пустая модель кассеты.
    public static final int STATUS_EMPTY2 = 0xbf;            //От «БПИП»: Пустая база.
    public static final int STATUS_CONN = 0xff;            //Системное сообщение:  ошибка подключения



    private String host;
    private int port;

    public LeaderApi(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Sends the reset command and returns without reading any reply.
     */
    public void reset () throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=reset\n".getBytes());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    //Ignore
                }
            }
        }
    }

    /**
     * The reply is read on the same connection before it is closed.
     */
    public int getStatus() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=status\n".getBytes());
            return getStatus(socket);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Requests one item. Returns true only when the device answers STATUS_OK, which arrives as the
     * decimal text "207".
     */
    public boolean givePresent() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=extradition number=1\n".getBytes());
            int status = getStatus(socket);
            return status == STATUS_OK;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Reads in chunks of up to 10 bytes until a newline has arrived. The trimmed reply must be
     * decimal digits only, so "207\n" gives 207. End of stream before a newline, or any other
     * text, raises IOException. Digits beyond int range throw NumberFormatException instead.
     */
    private int getStatus(Socket socket) throws IOException {
        String result = "";
        byte[] res = new byte[10];
        int cnt;
        while (!result.contains("\n")) {
            cnt = socket.getInputStream().read(res);
            if (cnt < 0)
                throw new IOException("Connection closed: "+result);
            // Decoded with the platform default charset.
            result += new String(res, 0, cnt);
        }
        result = result.trim();
        if (result.matches("^\\d+$"))
            return Integer.parseInt(result);
        else
            throw new IOException("Wrong answer format: "+result);
    }
}
