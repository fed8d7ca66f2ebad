package stubs.adv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.module.utils.managerpl.Track;

/**
 * Stand-in for the external ad player that ru.torteza.module.utils.managerpl.ManagerPL feeds over
 * TCP with Java serialization: PLAY is followed by a Track, which "plays" for a fixed time and is
 * answered ENDPLAY (or ERROR when its file does not exist); GET_STATUS is answered PLAYING or
 * ENDPLAY; EXIT ends the connection, and so does a client that closes it (noticed while idle), so a
 * restarted terminal is served at once. It shows nothing. Listens on loopback only.
 *
 * Start: java -cp "target/classes:target/lib/*" stubs.adv.AdPlayerStub [port] [play-ms]
 * (8189 and 5000 by default; the terminal's settings advplayer.hostname/advplayer.port).
 */
public class AdPlayerStub {

    private final long playMs;

    public AdPlayerStub(long playMs) {
        this.playMs = playMs;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : ManagerPL.SOCKET_PORT;
        long playMs = args.length > 1 ? Long.parseLong(args[1]) : 5000;
        AdPlayerStub stub = new AdPlayerStub(playMs);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Ad player stand-in on " + server.getLocalSocketAddress() + ", track time " + playMs + " ms");
            while (true) {
                try (Socket socket = server.accept()) {
                    stub.serve(socket);
                } catch (Exception e) {
                    System.out.println("Connection ended: " + e);
                }
            }
        }
    }

    /**
     * Serves one connection of the playlist manager until EXIT or its end.
     */
    public void serve(Socket socket) throws IOException, ClassNotFoundException, InterruptedException {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        // the raw stream under the object stream: while idle, a peek at it tells a closed client
        BufferedInputStream raw = new BufferedInputStream(socket.getInputStream());
        ObjectInputStream in = new ObjectInputStream(raw);
        socket.setSoTimeout(50);
        Track track = null;
        long end = 0;
        while (true) {
            if (in.available() > 0) {
                int command = in.readInt();
                if (command == ManagerPL.PLAY) {
                    track = (Track) in.readObject();
                    end = System.currentTimeMillis() + playMs;
                    System.out.println("Play " + track);
                } else if (command == ManagerPL.GET_STATUS) {
                    out.writeInt(track != null ? ManagerPL.PLAYING : ManagerPL.ENDPLAY);
                    out.flush();
                } else if (command == ManagerPL.EXIT) {
                    return;
                }
            } else if (track != null && System.currentTimeMillis() >= end) {
                boolean exists = track.getFilePath() != null && new File(track.getFilePath()).isFile();
                out.writeInt(exists ? ManagerPL.ENDPLAY : ManagerPL.ERROR);
                out.flush();
                track = null;
            } else if (track == null) {
                raw.mark(1);
                try {
                    if (raw.read() < 0) {
                        System.out.println("Client closed the connection");
                        return;
                    }
                    raw.reset();
                } catch (SocketTimeoutException e) {
                    // nothing came in 50 ms
                }
            } else {
                Thread.sleep(50);
            }
        }
    }
}
