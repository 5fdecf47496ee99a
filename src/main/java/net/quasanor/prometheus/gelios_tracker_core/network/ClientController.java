/*
 * Keeps one socket session through Connection and turns sends into Protocol strings. These are a
 * login on connect, positions, black-box batches, text messages and chunked photos. Server answers
 * are parsed in ioHandler and passed to OnEventListener. packageTimestamp tracks the last outgoing
 * traffic, which drives an idle ping timer. Pending SOS and assist times hold back new positions.
 * The two photo flags hand control between the blocking sendPhoto loop and AI answers. Callers
 * construct the object, call start(), send, and finally call stop().
 */
package net.quasanor.prometheus.gelios_tracker_core.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.quasanor.prometheus.gelios_tracker_core.model.Position;
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientController {
    private final Logger logger = LoggerFactory.getLogger(ClientController.class.getSimpleName());
    private final Connection connection;
    private Context context;
    private OnEventListener mListener;
    private String uniqueId;
    /**
     * Milliseconds of the last outgoing activity. 0 means no session, which stops the ping timer
     * from firing.
     */
    private volatile long packageTimestamp = 0;
    /**
     * The last position given to sendPosition; it is logged when the login answer arrives.
     */
    private volatile Position position;
    /**
     * True while a sent photo part waits for its AI answer. sendPhoto sets it and onReadMessage
     * clears it.
     */
    private AtomicBoolean sendPartPhotoState;
    private AtomicBoolean sendPhotoState;
    /**
     * Starts disposed, so start() and stop() can test isDisposed without a null check.
     */
    private Disposable subscriptionNetworkPing = Disposables.disposed();
    /**
     * pendingSosTime holds the time of an SOS position awaiting its AD answer, and
     * pendingAssistTime does the same for an assist position. 0 means nothing is pending. While
     * either is nonzero, sendPosition ignores new positions.
     */
    private AtomicLong pendingSosTime = new AtomicLong(0);
    private AtomicLong pendingAssistTime = new AtomicLong(0);

    /**
     * Connecting waits until start(). ioHandler is already set here because field initializers run
     * before the constructor body.
     */
    public ClientController(Context context, OnEventListener listener, String host, int port, String id, Position lastKnowPosition) {
        this.context = context;
        this.mListener = listener;
        this.uniqueId = id;
        this.position = lastKnowPosition;

        sendPartPhotoState = new AtomicBoolean(false);
        sendPhotoState = new AtomicBoolean(false);

        this.connection = new Connection(host, port, ioHandler);
    }

    /**
     * Connects only when not connected. Each call replaces the ping timer, so repeated calls leave
     * just one timer running.
     */
    public void start() {
        if (!connection.isConnected()) {
            logger.debug("start()");
            sendPartPhotoState.set(false);
            sendPhotoState.set(false);
            connection.connect();
        }

        if (!subscriptionNetworkPing.isDisposed()) {
            subscriptionNetworkPing.dispose();
        }

        subscriptionNetworkPing = Observable.interval(20, TimeUnit.SECONDS).doOnNext(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // Every 20 s the timer pings only after more than 60 s without traffic. With the
                // last send at 0 s, the checks at 20, 40 and 60 s skip (60000 is not less than
                // 60000), and the check at 80 s pings. The ping resets the timestamp.
                if ((packageTimestamp > 0) && (packageTimestamp + 60 * 1000 < System.currentTimeMillis())) {
                    try {
                        logger.debug("LPC sendPing");
                        sendPing();
                    } catch (Exception e) {
                        logger.debug("ping sp: " + e.getMessage());
                    }
                }
            }
        }).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.debug("ping: " + throwable.getMessage());
            }
        });
    }

    /**
     * The timer is disposed before the connection closes, so it cannot ping a closing socket.
     */
    public void stop() {
        if (!subscriptionNetworkPing.isDisposed()) {
            subscriptionNetworkPing.dispose();
        }
        logger.debug("stop()");
        sendPartPhotoState.set(false);
        sendPhotoState.set(false);
        connection.close();
    }

    /**
     * Always records the position, even when it is not sent. Its time is the id the AD answer
     * returns. packageTimestamp is refreshed only when the SOS/assist gate is open, and an SOS or
     * assist position closes the gate only when it is sent.
     */
    public void sendPosition(Position position) {
        this.position = position;
        if ((pendingSosTime.get() == 0) && (pendingAssistTime.get() == 0)) {
            if (connection.isConnected()) {
                if (position.isSos()) {
                    pendingSosTime.set(position.getTime());
                }
                if (position.isAssist()) {
                    pendingAssistTime.set(position.getTime());
                }
                connection.write(Protocol.createPositionMessage(position.getTime(), position));
            }

            packageTimestamp = System.currentTimeMillis();
        }

    }

    /**
     * The first position's time becomes the batch id that the AB answer reports. Null or empty
     * input sends nothing but still counts as traffic.
     */
    public void sendBBox(Position[] positions) {
        if (connection.isConnected() && positions != null && positions.length > 0) {
            connection.write(Protocol.createBlackBox(positions[0].getTime(), Arrays.asList(positions)));
        }
        packageTimestamp = System.currentTimeMillis();
    }

    /**
     * The message time is the id that the AM answer reports.
     */
    public void sendMessage(TextMessage message) {
        if (connection.isConnected()) {
            connection.write(Protocol.createMessage(message.getTime(), message));
        }
        packageTimestamp = System.currentTimeMillis();
    }

    /**
     * Only one photo transfer runs at a time. sendPhotoState is cleared here once the last part is
     * answered, or when no image data was produced; start() and stop() clear it too.
     */
    public void sendPhoto(final String path, final String fileName, final long time) {
        // Blocks the calling thread until every part is acknowledged. A call made while another
        // transfer runs does nothing except refresh packageTimestamp.
        if (connection.isConnected() && !sendPhotoState.get()) {
            sendPhotoState.set(true);
            byte[] data = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap b = null;
            try {
                b = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        Uri.fromFile(new File(path)));
                // JPEG at quality 50. If loading fails, data stays null, no part is sent, and the
                // flag is cleared below.
                b.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                data = baos.toByteArray();

            } catch (Exception e) {
                logger.debug("send photo=> " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    b.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The loop runs on the caller's thread and polls every 500 ms. It moves to the next
            // part, and past the last one, only after an AI answer clears sendPartPhotoState.
            int offset = 0;
            int part = 0;


            if (data != null && data.length > 0) {
                // Part count for 4095-byte parts. Example: 10000 bytes gives ceil(2.44) = 3 parts
                // of 4095, 4095 and 1810 bytes. The header carries partCount - 1 = 2, the last part
                // index.
                long partCount = Math.round(Math.ceil(1.0 * data.length / (1024.0 * 4 - 1)));
                // Runs while bytes remain or the last part is unacknowledged, so after the final
                // part it still waits for that AI answer. stop() or start() clearing
                // sendPartPhotoState also ends the wait.
                while (offset < data.length || sendPartPhotoState.get()) {
                    // wait until the server acknowledges the previous part
                    if (sendPartPhotoState.get()) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                        }
                        continue;
                    }

                    // Must stay equal to the divisor used for partCount, or the announced part count
                    // will not match the parts actually sent.
                    int partSize = 4095;
                    if (data.length - offset <= 4095) partSize = data.length - offset;
                    logger.debug("0 SPLIT BUFFER => " + partSize);
                    byte[] temp = Arrays.copyOfRange(data, offset, offset + partSize);
                    logger.debug("1 SPLIT BUFFER => " + temp.length);

                    // part is a 0-based index sent with the last index, so a 3-part photo sends
                    // parts 0, 1 and 2, each with 2 as the last index.
                    String header = Protocol.createPhotoHeader(temp.length, part, partCount - 1, time, fileName);

                    connection.writeStringAndBytes(header, temp);
                    offset = offset + temp.length;
                    part++;
                    sendPartPhotoState.set(true);
                }
            }
            sendPhotoState.set(false);
        }
        packageTimestamp = System.currentTimeMillis();

    }

    /**
     * The ping carries the current time in seconds. The timestamp is refreshed even when not
     * connected, which holds off the next ping for another 60 s.
     */
    public void sendPing() {
        packageTimestamp = System.currentTimeMillis();
        if (connection.isConnected()) {
            connection.write(Protocol.createPingMessage(packageTimestamp / 1000));
        }
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Callbacks from Connection. All answer handling runs here, not on the thread that sent the
     * request.
     */
    private Connection.OnStreamListener ioHandler = new Connection.OnStreamListener() {
        @Override //socket created
        public void onConnected() {
            logger.debug("onConnected");
            // Logs in with uniqueId right away; an AL answer other than 1 then closes the
            // connection.
            connection.write(Protocol.createLoginMessage(uniqueId, null));
            mListener.onOpenSession();
            packageTimestamp = System.currentTimeMillis();
        }

        @Override
        public void onDisconnected() {
            logger.debug("sessionClosed");
            mListener.onCloseSession();
            // Zero stops idle pings until the next connect, and clearing the pending times lets
            // sendPosition send again.
            packageTimestamp = 0;
            pendingSosTime.set(0);
            pendingAssistTime.set(0);
        }

        @Override
        public void onReadMessage(String message) {
            try {
                logger.debug("messageReceived: " + message);
                // parseAnswer returning null is ignored. Any parse failure, such as non-numeric
                // data, is logged and the message is dropped.
                Protocol.Answer answer = Protocol.parseAnswer(message);
                if (answer != null) {
                    logger.debug("messageReceived => " + answer.toString());
                    switch (answer.getHeader()) {
                        case "AL":
                            logger.debug("LOGIN: " + answer + " " + position);

                            if (Integer.parseInt(answer.getData()) != 1) {
                                connection.close();
                            }
                            break;
                        case "AD":
                            int res = Integer.parseInt(answer.getData());
                            mListener.onAnswerPosition(answer.getTime(), res);

                            // A pending time is cleared whatever the result, so one answer reopens
                            // the position gate. The SOS or assist callback fires only when the
                            // result is 1. For example, with SOS pending at 500, an answer "AD
                            // 500, 1" clears it and reports onSosSent(500).
                            if (answer.getTime() == pendingSosTime.get()) {
                                pendingSosTime.set(0);
                                if (res == 1) {
                                    mListener.onSosSent(answer.getTime());
                                }

                            }

                            if (answer.getTime() == pendingAssistTime.get()) {
                                pendingAssistTime.set(0);
                                if (res == 1) {
                                    mListener.onAssistSent(answer.getTime());
                                }
                            }
                            break;

                        case "AB":
                            res = Integer.parseInt(answer.getData());
                            mListener.onAnswerBBox(answer.getTime(), res);
                            break;
                        case "AM":
                            res = Integer.parseInt(answer.getData());
                            mListener.onAnswerMessage(answer.getTime(), res);
                            break;
                        case "AI":
                            // Clearing the flag lets sendPhoto send the next part. Only
                            // single-field data such as "1" reaches onAnswerPhoto; data like "1;2"
                            // only advances the loop.
                            sendPartPhotoState.set(false);
                            String[] fields = answer.getData().split(";");
                            if (fields.length == 1) {
                                res = Integer.parseInt(answer.getData());
                                mListener.onAnswerPhoto(answer.getTime(), res);
                            }
                            break;

                        case "M":
                            // An incoming message is acknowledged with result 1 under its own time
                            // right after the listener gets it.
                            mListener.onRecvMessage(answer.getTime(), answer.getData());
                            logger.debug(Protocol.createAnswerMessage(answer.getTime(), 1));
                            connection.write(Protocol.createAnswerMessage(answer.getTime(), 1));
                            break;
                    }


                }
            } catch (Exception e) {
                logger.error(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onError(Throwable error) {

            // Treated like a closed session: the pending times are cleared so new positions are
            // sent again.
            mListener.onCloseSession();
            pendingSosTime.set(0);
            pendingAssistTime.set(0);
        }
    };

    /**
     * Each pointId is the time that was sent as the id of the position, batch, message or photo.
     */
    public interface OnEventListener {
        void onOpenSession();

        void onCloseSession();

        void onAnswerPosition(long pointId, int result);

        void onAnswerBBox(long pointId, int result);

        void onAnswerMessage(long pointId, int result);

        void onAnswerPhoto(long pointId, int result);

        void onSosSent(long pointId);

        void onAssistSent(long pointId);

        void onRecvMessage(long timestamp, String message);
    }

}
