/*
 * Connects the app's local broadcast bus to a ClientController network client. onStart creates the
 * controller with a listener that turns each server event into a local broadcast flagged
 * NETWORK_PROVIDER. It then subscribes to local broadcasts and passes positions, black-box
 * batches, text messages and photos from the POSITION_PROVIDER, STORAGE_PROVIDER and
 * BROADCAST_PROVIDER flags to the controller. It also watches connectivity to stop and restart the
 * controller. The controller is created in onStart, so onStop relies on onStart having run. The
 * bboxProgress flag is shared between the black-box send path and the answer and close callbacks.
 */
package net.quasanor.prometheus.gelios_tracker_core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.quasanor.prometheus.gelios_tracker_core.model.Position;
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage;
import net.quasanor.prometheus.gelios_tracker_core.network.ClientController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkProvider {
    private final Logger logger = LoggerFactory.getLogger(NetworkProvider.class.getSimpleName());
    /**
     * Set to true once a black-box batch has been handed to the controller, and cleared by the
     * black-box answer or by session close. It is volatile so that a write from one thread is
     * visible to reads on another.
     */
    private volatile boolean bboxProgress = false;
    /**
     * Last connectivity state seen. It starts as UNKNOWN, so the first CONNECTED or DISCONNECTED
     * event always counts as a change and triggers start or stop.
     */
    private NetworkInfo.State prevNetworkState = NetworkInfo.State.UNKNOWN;
    private Context context;
    private String address;
    private int port;
    private String id;
    private Position position;
    private ClientController controller;
    /**
     * Both subscriptions start as already-disposed instances, so onStop can call isDisposed on
     * them without a null check.
     */
    private Disposable subscriptionBroadcastProvider = Disposables.disposed();
    private Disposable subscriptionNetworkStatus = Disposables.disposed();

    public NetworkProvider(Context context, String address, int port, String id, Position position) {
        this.context = context;
        this.address = address;
        this.port = port;
        this.id = id;
        this.position = position;
        logger.debug("create");
    }

    public void onStart() {
        logger.debug("onStart");
        // Every callback publishes a local broadcast whose action is the package name and whose
        // flags are replaced by MainService.NETWORK_PROVIDER. Receivers tell events apart by the
        // flag plus the "type" or "session" extra.
        controller = new ClientController(context, new ClientController.OnEventListener() {
            @Override
            public void onOpenSession() {
                // Both session events carry the time of the event.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                    .setFlags(MainService.NETWORK_PROVIDER)
                    .putExtra("session", "opened")
                    .putExtra("timestamp", System.currentTimeMillis()));
            }

            @Override
            public void onCloseSession() {
                // The close event reports whether a black-box batch was still unanswered when the
                // session ended. The flag is then reset, so the next session starts with no batch
                // pending.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("session", "closed")
                        .putExtra("timestamp", System.currentTimeMillis())
                        .putExtra("bbox", bboxProgress));
                bboxProgress = false;
            }

            @Override
            public void onAnswerPosition(long time, int status) {
                logger.debug("onAnswerPosition time: " + time + "status: " + status);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "position")
                        .putExtra("timePosition", time).putExtra("status", status));
            }

            @Override
            public void onAnswerBBox(long time, int count) {
                logger.debug("onAnswerBBox time: " + time + "count: " + count);
                // An answer from the server ends the pending batch, so the flag is cleared before
                // the result is published.
                bboxProgress = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "blackBox")
                        .putExtra("timeFirstPosition", time)
                        .putExtra("countPositions", count));
            }

            @Override
            public void onAnswerMessage(long time, int status) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "writeMessage")
                        .putExtra("timeMessage", time)
                        .putExtra("status", status));
            }

            @Override
            public void onAnswerPhoto(long time, int status) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "photo")
                        .putExtra("timePhoto", time)
                        .putExtra("status", status));
            }

            @Override
            public void onRecvMessage(long time, String text) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "readMessage")
                        .putExtra("timeMessage", time)
                        .putExtra("text", text));
            }

            @Override
            public void onSosSent(long time) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "sos")
                        .putExtra("timeMessage", time));
            }

            @Override
            public void onAssistSent(long time) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                        .setFlags(MainService.NETWORK_PROVIDER)
                        .putExtra("type", "assist")
                        .putExtra("timeMessage", time));
            }
        }, address, port, id, position);
        // The controller is started before the broadcast subscription exists, so the first
        // forwarded position already finds a running controller.
        controller.start();

        // Each incoming intent runs through all four doOnNext steps in order, and each step checks
        // the flags and extras itself. An intent that carries both "message" and "photo" is
        // therefore handled by a message step and by the photo branch.
        subscriptionBroadcastProvider =
            RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                    .doOnNext(new Consumer<Intent>() {
                        @Override public void accept(Intent intent) throws Exception {
                            // Flags are compared with ==, so an intent matches only when its whole
                            // flag value equals the provider constant.
                            if (intent.getFlags() == MainService.POSITION_PROVIDER) {
                                Position position = intent.getParcelableExtra("position");
                                if (position != null) {
                                    logger.debug("LPC sendPosition: " + position.getTime());
                                    controller.sendPosition(position);
                                }
                            }
                        }
                    })
                    .doOnNext(new Consumer<Intent>() {
                        @Override public void accept(Intent intent) throws Exception {
                            // Any exception in this block, such as a failed array cast or a null
                            // array, is caught and logged, so the subscription keeps running. In
                            // that case bboxProgress stays unchanged and no "bbxRun" broadcast is
                            // sent.
                            if ((intent.getFlags() == MainService.STORAGE_PROVIDER) && intent.hasExtra("positions")) {
                                try {
                                Position[] positions = (Position[]) intent.getParcelableArrayExtra("positions");
                                logger.debug("SPC sendPositions: " + positions.length);
                                controller.sendBBox(positions);
                                // The flag is raised only after sendBBox returns, and the "bbxRun"
                                // broadcast reports it as true.
                                bboxProgress = true;
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                                        .setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("bbxRun", bboxProgress));

                                } catch (Exception ex){ logger.debug("bbox sp: " + ex.getMessage()); };
                            }
                        }
                    })
                    .doOnNext(new Consumer<Intent>() {
                        @Override public void accept(Intent intent) throws Exception {
                            // Storage messages are wrapped in try/catch, so a bad parcel is logged
                            // instead of ending the stream.
                            if ((intent.getFlags() == MainService.STORAGE_PROVIDER) && intent.hasExtra("message")) {
                             try {
                                TextMessage msg = intent.getParcelableExtra("message");
                                controller.sendMessage(msg);
                                } catch (Exception ex){ logger.debug("textMsg sp" + ex.getMessage()); }
                            }
                        }
                    })
                    .doOnNext(new Consumer<Intent>() {
                        @Override public void accept(Intent intent) throws Exception {
                            // This path only checks msg for null. An exception thrown here reaches
                            // the error consumer below, and that ends the whole subscription.
                            if ((intent.getFlags() == MainService.BROADCAST_PROVIDER) && intent.hasExtra("message")) {
                                TextMessage msg = intent.getParcelableExtra("message");
                                if (msg != null) {
                                    logger.debug("subscriptionBroadcastProvider => sendChatMessage: " + msg.toString());
                                    controller.sendMessage(msg);
                                }
                            }
                        }
                    })
                    .flatMap(new Function<Intent, ObservableSource<Intent>>() {
                        // Each intent is wrapped in a one-item observable. Photo intents get a hop
                        // to a new thread, where sendPhoto runs without blocking the main thread,
                        // and are then moved back to the main thread. All other intents pass
                        // through unchanged.
                        @Override public ObservableSource<Intent> apply(Intent intent) throws Exception {
                            Observable<Intent> observable = Observable.just(intent);
                            if (((intent.getFlags() == MainService.STORAGE_PROVIDER) || (intent.getFlags() == MainService.BROADCAST_PROVIDER))
                                    && intent.hasExtra("photo")) {
                                // The photo's file path comes from getPath and its file name from
                                // getText. The message time is sent along with them.
                                final TextMessage msg = intent.getParcelableExtra("photo");
                                final String path = msg.getPath();
                                final String filename = msg.getText();
                                final long time = msg.getTime();
                                // Photo upload runs off the main thread
                                observable = observable
                                        .observeOn(Schedulers.newThread())
                                        .doOnNext(new Consumer<Intent>() {
                                            @Override public void accept(Intent intent) throws Exception {
                                                try {
                                                    controller.sendPhoto(path, filename, time);
                                                } catch (Exception ex) { logger.error(ex.getMessage()); }
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread());
                            }
                            return observable;
                        }
                    })
                    .subscribe(new Consumer<Intent>() {
                        // All work happens in the side-effect steps above, and this empty consumer
                        // exists only so that subscribe starts the chain.
                        @Override public void accept(Intent intent) throws Exception { }
                    }, new Consumer<Throwable>() {
                        // After an error, RxJava ends this subscription, so later broadcasts are
                        // no longer forwarded until onStart runs again.
                        @Override public void accept(Throwable throwable) throws Exception {
                            logger.error(Log.getStackTraceString(throwable));
                        }
                    });
        // Connectivity is observed on the io scheduler and delivered on the main thread. The
        // debounce passes a state only after 5 seconds without a newer one. For example,
        // DISCONNECTED followed by CONNECTED two seconds later yields only CONNECTED, five seconds
        // after the last change.
        subscriptionNetworkStatus = ReactiveNetwork
                .observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) throws Exception {
                        // Only transitions act. Other states, such as CONNECTING, are recorded
                        // without action. So DISCONNECTED, CONNECTING, CONNECTED calls start once
                        // when CONNECTED arrives, because the previous state is then CONNECTING.
                        if (connectivity.state() == NetworkInfo.State.DISCONNECTED) {
                            if (prevNetworkState != connectivity.state()) {
                                logger.error("NETWORK DISCONNECTED");
                                controller.stop();
                            }
                        } else if (connectivity.state() == NetworkInfo.State.CONNECTED) {
                            if (prevNetworkState != connectivity.state()) {
                                logger.error("NETWORK CONNECTED");
                                controller.start();
                            }
                        }
                        // The state is updated after the checks, so the comparisons above always
                        // use the state from the previous event.
                        prevNetworkState = connectivity.state();
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    public void onStop() {
        logger.debug("onStop");
        // The controller is stopped first, and then both subscriptions are disposed. After that,
        // neither network changes nor broadcasts can start the controller again or send through
        // it.
        controller.stop();
        if (!subscriptionBroadcastProvider.isDisposed())
            subscriptionBroadcastProvider.dispose();
        if (!subscriptionNetworkStatus.isDisposed())
            subscriptionNetworkStatus.dispose();
    }
}
