package net.quasanor.prometheus.gelios_tracker_core.network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.quasanor.prometheus.gelios_tracker_core.model.Position;
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage;

/**
 * The tracking server's packets: text lines '#TYPE#field;field;...' ending in CR LF. An id is the
 * time in seconds of the item it names; answers carry it back.
 */
public class Protocol {
    private static final String END = "\r\n";
    /**
     * Stands in the login's password field when there is no password.
     */
    private static final String NO_PASSWORD = "NA";

    public static String createLoginMessage(String uniqueId, String password) {
        return "#L#" + uniqueId + ";" + (password == null ? NO_PASSWORD : password) + END;
    }

    public static String createPositionMessage(long id, Position position) {
        return "#D#" + positionBody(id, position) + END;
    }

    /**
     * The batch's id, then each position's D body, separated by '|'.
     */
    public static String createBlackBox(long id, List<Position> positions) {
        StringBuilder packet = new StringBuilder("#B#").append(id);
        for (Position position : positions) {
            packet.append('|').append(positionBody(position.getTime(), position));
        }
        return packet.append(END).toString();
    }

    public static String createMessage(long id, TextMessage message) {
        return "#M#" + id + ";" + message.getText() + END;
    }

    /**
     * The line sent before each part's raw bytes: the part's size, its index, the last index, the
     * photo's id and its file name.
     */
    public static String createPhotoHeader(int size, int part, long lastPart, long id, String fileName) {
        return "#I#" + size + ";" + part + ";" + lastPart + ";" + id + ";" + fileName + END;
    }

    public static String createPingMessage(long seconds) {
        return "#P#" + seconds + END;
    }

    public static String createAnswerMessage(long id, int result) {
        return "#AM#" + id + ";" + result + END;
    }

    /**
     * id; date (ddMMyy) and time (HHmmss) in UTC; latitude; longitude; speed; course; altitude;
     * SOS and assist flags (1 or 0).
     */
    private static String positionBody(long id, Position position) {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.US, "%d;%s;%.6f;%.6f;%.1f;%d;%d;%d;%d",
                id,
                format.format(new Date(position.getTime() * 1000)),
                position.getLatitude(),
                position.getLongitude(),
                position.getSpeed(),
                Math.round(position.getBearing()),
                Math.round(position.getAltitude()),
                position.isSos() ? 1 : 0,
                position.isAssist() ? 1 : 0);
    }

    /**
     * Reads one line from the server: '#AL#result', '#AD#id;result', '#AB#id;count',
     * '#AM#id;result', '#AI#id;part;result' for one part of a photo, '#AI#id;result' for the whole
     * photo, or the server's message '#M#id;text'. Gives null for a line that is no packet.
     */
    public static Answer parseAnswer(String line) {
        if (line == null) {
            return null;
        }
        line = line.trim();
        int headerEnd = line.indexOf('#', 1);
        if (!line.startsWith("#") || headerEnd < 0) {
            return null;
        }
        String header = line.substring(1, headerEnd);
        String body = line.substring(headerEnd + 1);
        if (header.equals("AL")) {
            return new Answer(header, 0, body);
        }
        int idEnd = body.indexOf(';');
        if (header.isEmpty() || idEnd < 0) {
            return null;
        }
        try {
            return new Answer(header, Long.parseLong(body.substring(0, idEnd)), body.substring(idEnd + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static class Answer {
        private final String header;
        private final long time;
        private final String data;

        Answer(String header, long time, String data) {
            this.header = header;
            this.time = time;
            this.data = data;
        }

        public String getHeader() {
            return header;
        }

        /**
         * The id of the item answered, which is its time in seconds.
         */
        public long getTime() {
            return time;
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            return "Answer{header=" + header + ", time=" + time + ", data=" + data + '}';
        }
    }
}
