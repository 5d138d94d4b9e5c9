/*
 * Stand-in for a signature pad on the network (the pads the library's pure-Java TCP driver,
 * SocketPadDevice and PadManager, talks to). It listens on 127.0.0.1, serves one connection after
 * another and emulates one Delta pad (model 23, group D): 320 x 160 monochrome display, sensor
 * 3200 x 1600, pen scroll, 4 display memories. It answers the device-information reads, the open
 * sequence, parameters, display, image, button, signature-window and capture commands, and sends
 * pen-sample frames that its caller plays (pen, penUp, tap); drop() cuts the connection.
 */
package padserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class PadServer implements AutoCloseable {
    static final int WIDTH = 320, HEIGHT = 160, SCALE = 10;

    private final ServerSocket server;
    private final Thread thread = new Thread(this::serve, "PadServer");
    private volatile Socket connection;
    private volatile boolean reading;
    private int sampleRate = 200, ticks, selected = 0, active = 1;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageFormat = -1, imageUnits, imageColors;

    /** Starts a server on a free port of 127.0.0.1. */
    public PadServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        drop();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Cuts the current connection, as when the pad is unplugged. */
    public void drop() throws IOException {
        Socket socket = connection;
        if (socket != null) {
            socket.close();
        }
    }

    /** A pen sample at display pixel (x, y); the pad reports it in sensor units. */
    public void pen(int x, int y) throws IOException {
        byte[] frame = new byte[61];
        ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) ((reading ? 0x40 : 0x50) | 1)).putShort((short) 0).put((byte) 0);
        synchronized (this) {
            b.putInt(ticks++);
        }
        // resistive pressure x * (z2 - z1) / z1 = x / 2
        b.putShort((short) (x * SCALE)).putShort((short) (y * SCALE)).putShort((short) 512).putShort((short) 768);
        send(frame);
    }

    /** Lifts the pen. */
    public void penUp() throws IOException {
        byte[] frame = new byte[61];
        frame[0] = (byte) (reading ? 0x40 : 0x50);
        synchronized (this) {
            ticks += sampleRate / 10;
        }
        send(frame);
    }

    /** Touches the display at (x, y) and lifts the pen, as on a button. */
    public void tap(int x, int y) throws IOException {
        pen(x, y);
        penUp();
    }

    private void send(byte[] data) throws IOException {
        Socket socket = connection;
        if (socket == null) {
            throw new IOException("no connection");
        }
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                connection = socket;
                reading = false;
                InputStream in = socket.getInputStream();
                byte[] payload;
                while ((payload = readFrame(in)) != null) {
                    handle(payload);
                }
            } catch (IOException e) {
                // the host closed the connection or the server stops
            } finally {
                connection = null;
            }
        }
    }

    /** Reads one host frame: 00 FF FF FF FF FF, length (u16 LE), payload; acknowledges it. */
    private byte[] readFrame(InputStream in) throws IOException {
        int ones = 0, c;
        while (true) {
            if ((c = in.read()) < 0) {
                return null;
            }
            if (c == 0xFF) {
                ones++;
            } else if (c == 0xFE && ones == 4) {
                // image handshake: 02 00 02 blockType and blockType - 2 zero bytes
                byte[] head = in.readNBytes(4);
                in.readNBytes((head[3] & 0xFF) - 2);
                send(new byte[] { 6, 0, 0, head[3] });
                ones = 0;
            } else {
                ones = 0;
            }
            if (ones == 5) {
                byte[] length = in.readNBytes(2);
                int n = (length[0] & 0xFF) | (length[1] & 0xFF) << 8;
                byte[] payload = in.readNBytes(n);
                send(new byte[] { 6, 0, (byte) (n >> 8), (byte) n });
                return payload;
            }
        }
    }

    private static byte[] reply(int code, int... values) {
        ByteBuffer b = ByteBuffer.allocate(61).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) code);
        for (int value : values) {
            b.putInt(value);
        }
        return b.array();
    }

    private void handle(byte[] p) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int op = p[0] & 0xFF;
        switch (op) {
        case 0x00:
            send(readData(p[1] & 0xFF));
            break;
        case 0x10: {
            int id = p[1] & 0xFF, value = in.getInt(3);
            if (id == 49) {
                if (value == -1) {
                    value = sampleRate;
                } else {
                    sampleRate = value;
                }
            }
            byte[] r = reply(0x20);
            r[1] = (byte) id;
            r[2] = 4;
            ByteBuffer.wrap(r, 3, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
            send(r);
            break;
        }
        case 0x60:
            addImageData(p);
            break;
        case 0x82:
            reading = true;
            send(reply(0x92));
            break;
        case 0x83:
            reading = false;
            send(reply(0x93));
            break;
        case 0x84:
            imageFormat = in.getInt(17);
            imageUnits = in.getInt(9) * in.getInt(13);
            imageColors = imageFormat == 4 ? in.getInt(21) : 0;
            image.reset();
            send(reply(0x90));
            break;
        case 0xAB:
            send(reply(0x99));
            break;
        case 0xAD:
            if (p[1] == 7) {
                send(reply(0x9A, 0, 0));
            } else if (p[1] == 9) {
                send(reply(0x9A, in.getInt(2), in.getInt(6)));
            } else {
                send(reply(0x90));
            }
            break;
        default:
            send(reply(0x90));
        }
    }

    private byte[] readData(int target) {
        byte[] r = reply(0x20);
        r[1] = (byte) target;
        ByteBuffer data = ByteBuffer.wrap(r, 3, 58).order(ByteOrder.LITTLE_ENDIAN);
        switch (target) {
        case 31: // model, status, firmware 1.0, serial, view, colour depth, sensor, pressure levels,
                 // frames, LED mask, physical size in micrometres
            data.putInt(23).putInt(0).putInt(1 << 8).putInt(12345).putInt(WIDTH).putInt(HEIGHT).putInt(1)
                    .putInt(WIDTH * SCALE).putInt(HEIGHT * SCALE).putInt(1024).putInt(0).putInt(0x0F)
                    .putInt(101600).putInt(50800);
            break;
        case 3: // lines, columns, buttons, pen mapping extent and offset, display memories, image
                // stores, capabilities (pen scroll), screen height, padding, screen width, refresh
            data.putInt(0).putInt(0).putInt(0).putInt(WIDTH).putInt(HEIGHT).putInt(0).putInt(0).putInt(4).putInt(1)
                    .putInt(0x4000).putInt(HEIGHT).putInt(0).putInt(WIDTH).putInt(sampleRate);
            break;
        case 20:
            data.put("12345\0".getBytes(StandardCharsets.UTF_16LE));
            break;
        case 35:
            data.put((byte) selected).put((byte) active);
            break;
        default:
            data.putLong(0);
        }
        r[2] = (byte) data.position();
        return r;
    }

    /** Collects image packets; once the decoded data covers the image, reports it complete. */
    private void addImageData(byte[] packet) throws IOException {
        if (imageFormat < 0) {
            return;
        }
        int header = imageFormat == 2 ? 2 : 1;
        image.write(packet, header, packet.length - header);
        byte[] data = image.toByteArray();
        int needed = imageFormat == 3 ? (imageUnits + 7) / 8 : imageUnits;
        if (decodedUnits(data) >= needed) {
            imageFormat = -1;
            send(reply(0x94));
        }
    }

    /** Counts the units (bytes, or RGB565 pixels for format 2) that the RLE data decodes to. */
    private int decodedUnits(byte[] d) {
        int units = 0, i = imageFormat == 4 ? 2 * imageColors : 0;
        while (imageFormat == 2 && i + 1 < d.length) {
            int control = (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8, count = control & 0x7FFF;
            if (count == 0 || i + ((control & 0x8000) != 0 ? 4 : 2 + 2 * count) > d.length) {
                break;
            }
            i += (control & 0x8000) != 0 ? 4 : 2 + 2 * count;
            units += count;
        }
        while (imageFormat != 2 && i < d.length) {
            int control = d[i] & 0xFF, count = control & 0x3F;
            i++;
            if ((control & 0x40) != 0 && i < d.length) {
                count = count << 8 | (d[i++] & 0xFF);
            }
            if (count == 0 || i + ((control & 0x80) != 0 ? 1 : count) > d.length) {
                break;
            }
            i += (control & 0x80) != 0 ? 1 : count;
            units += count;
        }
        return units;
    }
}
