/*
 * Stand-in for the tracking server that the app reports to. It accepts devices on this machine,
 * prints every packet that it gets and answers each from what it got:
 *   #L#id;password         -> #AL#1 for a login with an id, else #AL#0
 *   #D#id;position         -> #AD#id;1 for a position that it could read, else #AD#id;0
 *   #B#id|position|...     -> #AB#id;count, the number of positions that it could read
 *   #M#id;text             -> #AM#id;1
 *   #I#size;part;last;id;name and size raw bytes
 *                          -> #AI#id;part;1 for each part, and #AI#id;1 once all parts have come,
 *                             when it writes the photo to a file
 * A position is id;ddMMyy;HHmmss;latitude;longitude;speed;course;altitude;sos;assist.
 * Each line typed on its standard input goes to the connected devices as a server message
 * #M#id;text, whose id is its time in seconds.
 *
 * Run: java stubs/server/TrackerServer.java [port]   (port 20209 unless given)
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {
    private static final List<OutputStream> devices = new CopyOnWriteArrayList<>();
    private static final File photoDir = new File(System.getProperty("java.io.tmpdir"), "tracker-photos");
    private static long lastMessageId = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20209;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Tracking server stand-in on " + server.getLocalSocketAddress());
        Thread console = new Thread(TrackerServer::readConsole);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void readConsole() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                long id;
                synchronized (TrackerServer.class) {
                    // Ids key the app's stored messages, so two lines in one second get two ids.
                    id = Math.max(System.currentTimeMillis() / 1000, lastMessageId + 1);
                    lastMessageId = id;
                }
                for (OutputStream device : devices) {
                    send(device, "#M#" + id + ";" + line);
                }
            }
        } catch (IOException e) {
            System.out.println("console: " + e.getMessage());
        }
    }

    private static void serve(Socket socket) {
        String who = socket.getRemoteSocketAddress().toString();
        System.out.println(who + " connected");
        Map<Long, ByteArrayOutputStream> photos = new ConcurrentHashMap<>();
        OutputStream out = null;
        try (socket) {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            devices.add(out);
            String line;
            while ((line = readLine(in)) != null) {
                System.out.println(who + " <- " + line);
                if (!line.startsWith("#") || line.indexOf('#', 1) < 0) {
                    continue;
                }
                String type = line.substring(1, line.indexOf('#', 1));
                String body = line.substring(type.length() + 2);
                String[] fields = body.split(";", -1);
                switch (type) {
                    case "L":
                        send(out, "#AL#" + (fields[0].isEmpty() ? 0 : 1));
                        break;
                    case "D":
                        send(out, "#AD#" + idOf(fields[0]) + ";" + (readPosition(body) ? 1 : 0));
                        break;
                    case "B": {
                        String[] parts = body.split("\\|");
                        int count = 0;
                        for (int i = 1; i < parts.length; i++) {
                            if (readPosition(parts[i])) {
                                count++;
                            }
                        }
                        send(out, "#AB#" + idOf(parts[0]) + ";" + count);
                        break;
                    }
                    case "M":
                        send(out, "#AM#" + idOf(fields[0]) + ";1");
                        break;
                    case "I":
                        receivePhotoPart(in, out, fields, photos);
                        break;
                    default:
                        // Pings (P) and the device's answers to server messages (AM) need none.
                        break;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println(who + " error: " + e);
        } finally {
            devices.remove(out);
            System.out.println(who + " disconnected");
        }
    }

    /** size;part;lastPart;id;fileName, then size raw bytes. */
    private static void receivePhotoPart(InputStream in, OutputStream out, String[] fields,
                                         Map<Long, ByteArrayOutputStream> photos) throws IOException {
        int size = Integer.parseInt(fields[0]);
        int part = Integer.parseInt(fields[1]);
        int lastPart = Integer.parseInt(fields[2]);
        long id = Long.parseLong(fields[3]);
        String name = new File(fields[4]).getName();
        byte[] data = in.readNBytes(size);
        if (data.length < size) {
            throw new IOException("photo part cut short");
        }
        ByteArrayOutputStream photo = part == 0 ? new ByteArrayOutputStream() : photos.get(id);
        if (photo == null) {
            send(out, "#AI#" + id + ";" + part + ";0");
            return;
        }
        photo.write(data);
        photos.put(id, photo);
        send(out, "#AI#" + id + ";" + part + ";1");
        if (part == lastPart) {
            photos.remove(id);
            photoDir.mkdirs();
            File file = new File(photoDir, id + "_" + name);
            Files.write(file.toPath(), photo.toByteArray());
            System.out.println("photo written to " + file + " (" + photo.size() + " bytes)");
            send(out, "#AI#" + id + ";1");
        }
    }

    /** id;ddMMyy;HHmmss;latitude;longitude;speed;course;altitude;sos;assist */
    private static boolean readPosition(String body) {
        String[] f = body.split(";", -1);
        try {
            if (f.length != 10 || !f[1].matches("\\d{6}") || !f[2].matches("\\d{6}")) {
                return false;
            }
            Long.parseLong(f[0]);
            double latitude = Double.parseDouble(f[3]);
            double longitude = Double.parseDouble(f[4]);
            Double.parseDouble(f[5]);
            Integer.parseInt(f[6]);
            Integer.parseInt(f[7]);
            return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                    && f[8].matches("[01]") && f[9].matches("[01]");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static long idOf(String field) {
        try {
            return Long.parseLong(field);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A line ending in LF (a CR before it is dropped), or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void send(OutputStream out, String packet) {
        System.out.println("  -> " + packet);
        try {
            synchronized (out) {
                out.write((packet + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("send: " + e.getMessage());
        }
    }
}
