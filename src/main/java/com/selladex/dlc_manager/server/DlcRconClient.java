package com.selladex.dlc_manager.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Minecraft RCON client. A packet is: length (int32 LE, of the rest), request id (int32 LE), type
 * (int32 LE), payload (UTF-8), two zero bytes. Login is type 3 (answered by a type-2 packet with id -1
 * when the password is wrong), a command is type 2 and its output comes back as type 0 packets, possibly
 * split. Once the first part has come, an empty type-0 packet with the next id is sent (not sooner: a
 * server that reads one packet per read would take the two as one); its answer marks the end.
 */
public final class DlcRconClient {
    private static final int LOGIN = 3;
    private static final int COMMAND = 2;
    private static final int AUTH_REPLY = 2;
    private static final int REPLY = 0;

    private DlcRconClient() {
    }

    /** The command's output ("" when it printed nothing), or null on any failure. */
    public static String execute(String host, int port, String password, String command, int timeoutMs) {
        if (host == null || host.isBlank() || command == null) {
            return null;
        }
        // The timeout bounds the connect and every later read. A server that stops answering ends
        // in a timeout, which returns null.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.trim(), port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Fixed request ids tell the replies apart: 1 for login, 2 for the command, 3 for the
            // end marker.
            write(out, 1, LOGIN, password == null ? "" : password);
            Packet login;
            // Packets before the type-2 auth reply are skipped, such as an empty type-0 packet
            // some servers send first.
            do {
                login = read(in);
            } while (login.type != AUTH_REPLY);
            // With a wrong password the reply carries -1 instead of the request id 1.
            if (login.id == -1) {
                return null;
            }
            write(out, 2, COMMAND, command);
            StringBuilder output = new StringBuilder();
            boolean markerSent = false;
            while (true) {
                Packet packet = read(in);
                // The answer to the marker means every part of the command's output has arrived.
                if (packet.id == 3) {
                    return output.toString();
                }
                // Packets with other ids or types are ignored.
                if (packet.id == 2 && packet.type == REPLY) {
                    output.append(packet.payload);
                    if (!markerSent) {
                        write(out, 3, REPLY, "");
                        markerSent = true;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void write(OutputStream out, int id, int type, String payload) throws IOException {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // The total is 4 length bytes plus the 10 counted ones: id, type and the two zero bytes. A
        // 4-byte payload gives a length field of 14 and 18 bytes in all.
        ByteBuffer buffer = ByteBuffer.allocate(14 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(10 + body.length).putInt(id).putInt(type).put(body).put((byte) 0).put((byte) 0);
        out.write(buffer.array());
        out.flush();
    }

    private static Packet read(DataInputStream in) throws IOException {
        // readInt reads big-endian, so the bytes are reversed to get the little-endian length.
        int length = Integer.reverseBytes(in.readInt());
        // A packet holds at least id, type and the two zero bytes. The 1 MiB cap keeps a garbled
        // length from allocating a huge buffer.
        if (length < 10 || length > 1 << 20) {
            throw new IOException("Bad RCON packet length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        ByteBuffer body = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The payload lies between the 8 bytes of id and type and the two trailing zero bytes.
        String payload = new String(bytes, 8, length - 10, StandardCharsets.UTF_8);
        return new Packet(body.getInt(), body.getInt(), payload);
    }

    private record Packet(int id, int type, String payload) {
    }
}
