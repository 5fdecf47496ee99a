/*
 * Keeps a local Realm store of tracker positions and text and photo messages, and exchanges them
 * with the rest of the service through local broadcasts on the package-name action, told apart by
 * intent flags. onStart opens the shared db instance and starts several subscriptions: a 10-second
 * purge and count report, resend timers for unsent positions, messages and photos, a receiver that
 * applies network replies and saves outgoing messages, a receiver that saves new positions, and a
 * network watcher that stops and restarts the resend timers. These pipelines all read and write
 * through the one db field. The position timer and the reply receiver share syncProcessInProgress,
 * which pauses position batches while one is in flight. onStop disposes every subscription and
 * then closes db, so it has to follow onStart; getLastKnownLocation opens its own instance.
 */
package net.quasanor.prometheus.gelios_tracker_core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.quasanor.prometheus.gelios_tracker_core.model.Position;
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle: construct with a context and the blackBox switch, call onStart to open db and
 * subscribe, then onStop to dispose and close. The Disposable fields are assigned or disposed only
 * in onStart, onStop, onStartSyncBlackBox and onStopSyncBlackBox.
 */
public class StorageProvider {

    private final Logger logger = LoggerFactory.getLogger(StorageProvider.class.getSimpleName());

    /**
     * Opened in onStart and closed in onStop. Realm instances are confined to the thread that
     * opened them, and the timers below are scheduled on the main thread, so onStart needs to run
     * there too.
     */
    private Realm db;
    private Context context;
    /**
     * When false, positions arriving at the position receiver are dropped unsaved; the resend
     * timers still work over whatever is already stored.
     */
    private boolean blackBox;

    /**
     * Period of both the position batch timer and the text message resend timer.
     */
    private final int syncBlackBoxInterval = 60;    // secs
    /**
     * Period of the photo resend timer, five times the message period.
     */
    private final int syncBlackBoxIntervalPhoto = 300;  // secs
    /**
     * Set when a network reply carries bbxRun, and cleared by a reply with session and bbox or by
     * a blackBox ack. While it is set, the position timer drops its ticks, so no new batch goes
     * out until the flag clears.
     */
    private boolean syncProcessInProgress = false;

    /**
     * Each subscription starts as an already-disposed placeholder, so the isDisposed checks before
     * dispose work even before anything has been subscribed.
     */
    private Disposable subscriptionPositionsStorageProvider = Disposables.disposed();
    private Disposable subscriptionStorageInfoProvider = Disposables.disposed();
    private Disposable subscriptionMessagesStorageProvider = Disposables.disposed();
    private Disposable subscriptionPhotosStorageProvider = Disposables.disposed();
    private Disposable subscriptionBroadcastProvider = Disposables.disposed();
    private Disposable subscriptionLocationProvider = Disposables.disposed();
    private Disposable subscriptionNetworkStatus = Disposables.disposed();

    /**
     * Only stores the arguments; no database or subscription exists until onStart.
     */
    public StorageProvider(Context context, boolean blackBox) {
        this.context = context;
        this.blackBox = blackBox;
    }

    /**
     * db is opened first because every pipeline started below queries it. After that come the
     * storage report, the resend timers, both broadcast receivers and the network watcher, in that
     * order.
     */
    public void onStart() {
        // The only place the db field is assigned, so onStop closes this same instance.
        db = Realm.getDefaultInstance();

        /*
         * Storage status
         * */
        subscriptionStorageInfoProvider = Observable.interval(0, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    // Ticks immediately and then every 10 seconds on the main thread. Each tick
                    // purges old positions, queries the unsent ones and broadcasts the counts.
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Kill items older than 24 hrs
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The cutoff is in seconds since the epoch. With a clock of
                                // 1,000,000 s it is 913,600, and every position with an earlier
                                // time is deleted, whether sent or not.
                                RealmResults<Position> deleted = realm.where(Position.class)
                                        .lessThan("time", System.currentTimeMillis()/1000 - 86400).findAll();

                                // Runs inside executeTransaction, which commits when execute
                                // returns and cancels if it throws.
                                deleted.deleteAllFromRealm();
                            }
                        });
                    }
                })
                .map(new Function<Long, RealmResults<Position>>() {
                    @Override
                    public RealmResults<Position> apply(Long aLong) throws Exception {
                        // The unsent query only triggers the next step; the report below recounts
                        // both states itself.
                        return db.where(Position.class)
                                .equalTo("isSend", false).findAll();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    // Logs a failure from the purge or the query. retry then resubscribes to the
                    // interval, which restarts at its zero delay, so the report continues after a
                    // Realm error.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> positions) throws Exception {
                        // bboxCount is the number of positions still waiting to be sent and
                        // sendCount the number already marked sent. Together they cover every
                        // stored position left after the purge.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName())
                                        .setFlags(MainService.STORAGE_PROVIDER)
                                        .putExtra("bboxCount", db.where(Position.class)
                                                .equalTo("isSend", false).count())
                                        .putExtra("sendCount", db.where(Position.class)
                                                .equalTo("isSend", true).count()));
                    }
                }).subscribe(new Consumer<RealmResults<Position>>() {
                    // All work happens in the doOnNext steps. Errors from the broadcast step come
                    // after retry, so they reach the error consumer below and end this
                    // subscription.
                    @Override
                    public void accept(RealmResults<Position> res) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });

        // -------------------------
        // TCP Etc send BroadcastProvider
        // -------------------------
        onStartSyncBlackBox();

        // Listens on the same package-name action this class broadcasts on, so it also receives
        // its own STORAGE_PROVIDER intents. The flag checks below decide which stage handles each
        // intent.
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                // обработка входящих от сервера данных
                .doOnNext(new Consumer<Intent>() {
                    @Override
                    public void accept(final Intent intent) throws Exception {
                        // Replies from the network side are applied to the store here. Every
                        // intent, matching or not, then continues to the filter below.
                        if (intent.getFlags() == MainService.NETWORK_PROVIDER) {
                            // A reply carrying both session and bbox ends an in-flight batch,
                            // which lets the position timer send again.
                            if (syncProcessInProgress && intent.hasExtra("session") && intent.hasExtra("bbox")) {
                                syncProcessInProgress = false;
                            }
                            // Checked after the clear above, so an intent carrying session, bbox
                            // and bbxRun together leaves the flag set.
                            if (intent.hasExtra("bbxRun")) {
                                syncProcessInProgress = true;
                            }

                            // A reply without type only adjusts the flag.
                            if (intent.hasExtra("type")) {
                                // getStringExtra gives null when type holds no String. Switching
                                // on a null String throws NullPointerException, and the empty
                                // catch below swallows it.
                                try {
                                    String type = intent.getStringExtra("type");
                                    logger.warn("NETWORK_PROVIDER => "
                                            + type
                                    );

                                    switch (type) {
                                        // Acknowledgement of a position batch. timeFirstPosition
                                        // is where marking starts, and countPositions is how many
                                        // unsent positions from there to mark as sent.
                                        case "blackBox":
                                            logger.debug("blackBox");
                                            // The ack ends the in-flight state whatever its count.
                                            syncProcessInProgress = false;

                                            // Missing extras default to 0. A zero or negative
                                            // count skips both transactions, so nothing is marked
                                            // and no follow-up batch is sent.
                                            final long timeFirstPosition = intent.getLongExtra("timeFirstPosition", 0);
                                            final int countPositions = intent.getIntExtra("countPositions", 0);

                                            if (countPositions > 0) {
                                                db.executeTransaction(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(Realm realm) {

                                                        // Unsent positions from the start time onward,
                                                        // oldest first, which is the same order the position
                                                        // timer uses to pick its batch.
                                                        RealmResults<Position> result = realm.where(Position.class)
                                                                .equalTo("isSend", false)
                                                                .greaterThanOrEqualTo("time", timeFirstPosition)
                                                                .sort("time")
                                                                .findAll();

                                                        try {
                                                            // Marks only the first countPositions results. For
                                                            // example, 30 unsent from the start time with a
                                                            // count of 20 marks the oldest 20 and leaves 10
                                                            // unsent.
                                                            if (result.size() > countPositions) {
                                                                // upd_c counts down once per marked item and the
                                                                // loop breaks at zero, so exactly countPositions
                                                                // items are updated.
                                                                int upd_c = countPositions;
                                                                for (Position item : result) {
                                                                    if (upd_c == 0) break;
                                                                    item.setSend(true);
                                                                    upd_c--;
                                                                }

                                                                logger.debug("blackBox upd_c=> " + countPositions + " of " + result.size());
                                                            } else {
                                                                // With no more results than the count, every match
                                                                // is marked. A count of 20 with 12 matches marks all
                                                                // 12.
                                                                for (Position item : result) {
                                                                    item.setSend(true);
                                                                }

                                                                logger.debug("blackBox upd_c=> " + countPositions + " of " + result.size());
                                                            }
                                                        } catch (Exception e) {
                                                            // A failure while marking is logged and swallowed,
                                                            // so execute returns normally and the transaction
                                                            // commits whatever was already set.
                                                            logger.debug("blackBox => " + e.getMessage());
                                                        }


                                                    }
                                                });

                                                // Runs after the first transaction has committed, so
                                                // its query no longer sees the positions just
                                                // marked.
                                                db.executeTransaction(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(Realm realm) {

                                                        RealmResults<Position> result;

                                                            // All positions still unsent, oldest first.
                                                            result = realm.where(Position.class)
                                                                    .equalTo("isSend", false)
                                                                    .sort("time")
                                                                    .findAll();

                                                            logger.debug("BBX NEXT SIZE => " + result.size());

                                                        // Holds at most 20 positions, the same batch size
                                                        // the position timer uses.
                                                        List<Position> backUp = new ArrayList<Position>(20);

                                                        // A follow-up batch goes out only when more than one
                                                        // position is left. With exactly one left, it waits
                                                        // for the next position timer tick.
                                                        if (result.size() > 1) {

                                                            // Adds managed objects in order and stops at 20. For
                                                            // example, 45 left sends the oldest 20.
                                                            for (Position item : result) {
                                                                backUp.add(item);

                                                                if (backUp.size() >= 20) {
                                                                    break;
                                                                }
                                                            }

                                                            // Same flag and extra as the batch the position
                                                            // timer sends.
                                                            Intent intent = new Intent(context.getPackageName())
                                                                    .setFlags(MainService.STORAGE_PROVIDER)
                                                                    .putExtra("positions", backUp.toArray(new Position[backUp.size()]));

                                                            // syncProcessInProgress is not set here; a later
                                                            // bbxRun reply is what marks a batch as in flight.
                                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                        }

                                                    }
                                                });
                                            }


                                            break;
                                        // Delivery result for a photo message, keyed by its time.
                                        // Status 1 marks it delivered; any other value, including
                                        // a missing extra, marks it undelivered, which keeps it in
                                        // the photo timer's query.
                                        case "photo":

                                            final long timePhoto = intent.getLongExtra("timePhoto", 0);
                                            final int statusWritePhoto = intent.getIntExtra("status", 0);

                                            db.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    // find by pk
                                                    TextMessage res = realm.where(TextMessage.class).equalTo("time", timePhoto).findFirst();
                                                    // If no message has this time, res is null and the
                                                    // call throws inside the transaction. Realm then
                                                    // cancels the transaction and rethrows, and the
                                                    // NullPointerException catch around the switch
                                                    // swallows it.
                                                    res.setDelivered(statusWritePhoto == 1);
                                                }
                                            });

                                            break;
                                        // Result of a single position write. Status 1 marks that
                                        // position sent, status 0 deletes it, and any other value
                                        // changes nothing.
                                        case "position":

                                            final long timePosition = intent.getLongExtra("timePosition", 0);
                                            final int statusWritePosition = intent.getIntExtra("status", 0);

                                            db.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {

                                                    if (statusWritePosition == 1) {
                                                        try {
                                                            logger.debug("position => is sent");

                                                            // If nothing matches, res is null. The try keeps
                                                            // that failure inside the transaction, which then
                                                            // commits with nothing changed.
                                                            Position res = realm.where(Position.class).equalTo("time", timePosition).findFirst();
                                                            res.setSend(true);
                                                        } catch (Exception e) {
                                                            logger.debug("position => transaction error " + e.getMessage());
                                                        }
                                                    }

                                                    if (statusWritePosition == 0) {
                                                        logger.debug("position => is deleted");

                                                        // Deletes every position with that time; if nothing
                                                        // matches, nothing is deleted.
                                                        RealmResults<Position> deleted = realm.where(Position.class).equalTo("time", timePosition).findAll();

                                                        deleted.deleteAllFromRealm();
                                                    }
                                                }
                                            });

                                            break;

                                        // Delivery result for a text message. A status other than
                                        // 1 keeps delivered false, so the message timer broadcasts
                                        // it again on its next tick.
                                        case "writeMessage":

                                            final long timeMessage = intent.getLongExtra("timeMessage", 0);
                                            final int statusWriteMessage = intent.getIntExtra("status", 0);

                                            // Logged at warn level so the time and status of each
                                            // reply can be traced.
                                            logger.warn("writeMessage => " + timeMessage + " <==>" + statusWriteMessage);

                                            db.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    // find by pk
                                                    TextMessage res = realm.where(TextMessage.class).equalTo("time", timeMessage).findFirst();
                                                    res.setDelivered(statusWriteMessage == 1);
                                                }
                                            });

                                            break;

                                        // A message pushed by the server, keyed by its time and
                                        // text.
                                        case "readMessage":

                                            final long readTimeMessage = intent.getLongExtra("timeMessage", 0);
                                            final String readText = intent.getStringExtra("text");

                                            // Insert Message from Server
                                            db.executeTransaction(new Realm.Transaction() {
                                                // The server time is the primary key, so a repeated
                                                // reply with a time already stored is skipped.
                                                @Override
                                                public void execute(Realm realm) {
                                                    if (realm.where(TextMessage.class).equalTo("time", readTimeMessage).findFirst() != null) {
                                                        return;
                                                    }

                                                    // Create an object
                                                    TextMessage serverMessage = realm.createObject(TextMessage.class, readTimeMessage);
                                                    // type server and delivered true keep it out of both
                                                    // resend timers, which only query messages whose
                                                    // delivered is false.
                                                    serverMessage.setText(readText);
                                                    serverMessage.setType("server");
                                                    serverMessage.setDelivered(true);
                                                }
                                            });

                                            break;
                                    }
                                } catch (NullPointerException e) {
                                }
                            }
                        }
                    }
                })
                .filter(new Predicate<Intent>() {
                    // Only intents flagged BROADCAST_PROVIDER reach the two save steps. Network
                    // replies and this class's own STORAGE_PROVIDER broadcasts stop here.
                    @Override
                    public boolean test(Intent intent) throws Exception {
                        return intent.getFlags() == MainService.BROADCAST_PROVIDER;
                    }
                })
                // Save sended mnual message
                .doOnNext(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        // An outgoing text message to keep. copyToRealmOrUpdate inserts it or
                        // overwrites the stored object with the same primary key, so saving the
                        // same message twice leaves one record.
                        final TextMessage sendMsg = intent.getParcelableExtra("message");

                        if (sendMsg != null)
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm bgRealm) {
                                    bgRealm.copyToRealmOrUpdate(sendMsg);
                                }
                            });
                    }
                })
                // Save sended photo messages
                .doOnNext(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        // The same upsert for an outgoing photo message carried under the photo
                        // extra. An intent carrying both extras has both saved.
                        final TextMessage sendMsg = intent.getParcelableExtra("photo");

                        if (sendMsg != null)
                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm bgRealm) {
                                    bgRealm.copyToRealmOrUpdate(sendMsg);
                                }
                            });
                    }
                })
                .subscribe(new Consumer<Intent>() {
                    // Empty sink. An exception thrown in any step above ends this receiver through
                    // the error consumer below.
                    @Override
                    public void accept(Intent intent) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });

        // -------------------------
        // Location BroadcastProvider
        // -------------------------
        subscriptionLocationProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                .filter(new Predicate<Intent>() {
                    @Override
                    public boolean test(Intent intent) throws Exception {
                        // Position updates arrive under their own flag. This receiver shares the
                        // action with the one above but ignores every other flag.
                        return intent.getFlags() == MainService.POSITION_PROVIDER;
                    }
                })
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        logger.debug("position saving");

                        // Positions are stored only in black-box mode; otherwise the intent is
                        // just logged.
                        if (blackBox) {
                            final Position position = intent.getParcelableExtra("position");

                            if (position != null) {
                                try {
                                    db.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm bgRealm) {
                                            // copyToRealmOrUpdate needs a primary key on Position,
                                            // so a repeated position replaces the stored one
                                            // instead of adding a row.
                                            bgRealm.copyToRealmOrUpdate(position);
                                            logger.debug("position saved");
                                        }
                                    });
                                } catch (Exception e) {
                                    // Caught here, so a failing save is logged and the receiver
                                    // keeps listening.
                                    logger.error("position saving error: " + e.getMessage());
                                }
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });

        // -------------------------
        // Network State Observer
        // -------------------------
        subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())    // Пауза при переключении CONNECTED/DISCONNECTED
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) throws Exception {
                        // Events come after a 5-second debounce, so only a state that lasts 5
                        // seconds is acted on. DISCONNECTED stops the three resend timers,
                        // CONNECTED restarts them, and any other state changes nothing.
                        if (connectivity.state() == NetworkInfo.State.DISCONNECTED) {
                            logger.debug("NETWORK DISCONNECTED");

                            onStopSyncBlackBox();

                        } else if (connectivity.state() == NetworkInfo.State.CONNECTED) {
                            logger.debug("NETWORK CONNECTED");

                            // onStartSyncBlackBox disposes running timers first, so a CONNECTED
                            // that follows onStart's own call still leaves one of each timer.
                            onStartSyncBlackBox();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });

        logger.debug("STARTED");
    }

    /**
     * Restarts the three resend timers. Each live one is disposed before its replacement is
     * created, so repeated calls never leave duplicate timers.
     */
    private void onStartSyncBlackBox() {

        // -------------------------
        // BlackBox Sync
        // -------------------------
        if (!subscriptionPositionsStorageProvider.isDisposed()) subscriptionPositionsStorageProvider.dispose();

        // First tick after 10 seconds, then one every 60 seconds. The filter drops ticks while a
        // batch is in flight.
        subscriptionPositionsStorageProvider = Observable.interval(10, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        if (syncProcessInProgress) logger.debug("BBX run");
                        return !syncProcessInProgress;
                    }
                })
                .map(new Function<Long, RealmResults<Position>>() {
                    @Override
                    public RealmResults<Position> apply(Long aLong) throws Exception {
                        logger.debug("BBX LOAD");
                        // Unsent positions oldest first, so each batch carries the earliest
                        // positions not yet sent.
                        return db.where(Position.class)
                                .equalTo("isSend", false)
                                .sort("time")
                                .findAll();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    // retry resubscribes to the interval, so after a Realm error the timer carries
                    // on, with its next tick 10 seconds later.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .filter(new Predicate<RealmResults<Position>>() {
                    @Override
                    public boolean test(RealmResults<Position> positions) throws Exception {
                        // An empty result sends nothing.
                        return positions.size() > 0;
                    }
                })
                .doOnNext(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> positions) throws Exception {
                        logger.debug("BBX POSITIONS SIZE => " + positions.size());

                        // At most 20 positions per broadcast. With 55 unsent, the oldest 20 go now
                        // and the rest follow on later ticks or after blackBox acks.
                        List<Position> backUp = new ArrayList<Position>();

                        for (Position item : positions) {
                            backUp.add(item);

                            if (backUp.size() >= 20) {
                                break;
                            }
                        }

                        // The blackBox ack for this batch later marks these positions sent, using
                        // the start time and a count.
                        Intent intent = new Intent(context.getPackageName())
                                .setFlags(MainService.STORAGE_PROVIDER)
                                .putExtra("positions", backUp.toArray(new Position[backUp.size()]));

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .subscribe(new Consumer<RealmResults<Position>>() {
                    @Override
                    public void accept(RealmResults<Position> res) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });

        // -------------------------
        // Messages Sync
        // -------------------------
        if (!subscriptionMessagesStorageProvider.isDisposed()) subscriptionMessagesStorageProvider.dispose();

        // Message timer: first tick immediately, then every 60 seconds. It runs regardless of
        // syncProcessInProgress.
        subscriptionMessagesStorageProvider = Observable.interval(0, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Function<Long, RealmResults<TextMessage>>() {
                    @Override
                    public RealmResults<TextMessage> apply(Long aLong) throws Exception {
                        return db.where(TextMessage.class)
                                .equalTo("delivered", false)
                                .findAll();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> textMessages) throws Exception {
                        // Each undelivered message without a path goes out in its own broadcast
                        // under the message extra. Messages with a path are left to the photo
                        // timer.
                        for (TextMessage sendMsg : textMessages) {
                            if (sendMsg.getPath() == null) {
                                Intent intent = new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER).putExtra("message", sendMsg);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                })
                .subscribe(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> res) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });

        // -------------------------
        // Photos Sync
        // -------------------------
        if (!subscriptionPhotosStorageProvider.isDisposed()) subscriptionPhotosStorageProvider.dispose();

        // Photo timer: same query as the message timer, but every 300 seconds, and it sends only
        // messages that have a path.
        subscriptionPhotosStorageProvider = Observable.interval(0, syncBlackBoxIntervalPhoto, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Function<Long, RealmResults<TextMessage>>() {
                    @Override
                    public RealmResults<TextMessage> apply(Long aLong) throws Exception {
                        return db.where(TextMessage.class)
                                .equalTo("delivered", false)
                                .findAll();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> textMessages) throws Exception {
                        for (TextMessage sendMsg : textMessages) {
                            // A non-null path marks a photo message; each one goes out in its own
                            // broadcast under the photo extra.
                            if (sendMsg.getPath() != null) {
                                Intent intent = new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER).putExtra("photo", sendMsg);

                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                })
                .subscribe(new Consumer<RealmResults<TextMessage>>() {
                    @Override
                    public void accept(RealmResults<TextMessage> alarms) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error(android.util.Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * Stops only the three resend timers. The storage report and both receivers keep running, so
     * replies still update the store while offline.
     */
    private void onStopSyncBlackBox() {
        if (!subscriptionPositionsStorageProvider.isDisposed()) subscriptionPositionsStorageProvider.dispose();
        if (!subscriptionPhotosStorageProvider.isDisposed()) subscriptionPhotosStorageProvider.dispose();
        if (!subscriptionMessagesStorageProvider.isDisposed()) subscriptionMessagesStorageProvider.dispose();
    }

    /**
     * Stops the timers, then the storage report, both receivers and the network watcher, and
     * closes db last, after no further callback can be scheduled.
     */
    public void onStop() {
        logger.debug("STOPPED");

        onStopSyncBlackBox();

        if (!subscriptionStorageInfoProvider.isDisposed())
            subscriptionStorageInfoProvider.dispose();

        if (!subscriptionBroadcastProvider.isDisposed())
            subscriptionBroadcastProvider.dispose();

        if (!subscriptionLocationProvider.isDisposed())
            subscriptionLocationProvider.dispose();

        if (!subscriptionNetworkStatus.isDisposed())
            subscriptionNetworkStatus.dispose();

        db.close();
    }

    /**
     * Returns the newest stored position, sent or not, or null when the store holds none.
     */
    public Position getLastKnownLocation() {

        // Its own instance, so the one onStart opened stays in place.
        Realm db = Realm.getDefaultInstance();
        // Stays null if the query or the copy throws.
        Position position = null;

        try {
            // Sorted by time ascending, so last() is the newest. On an empty store last() throws,
            // and the empty catch leaves position null.
            position = Position.copy(db.where(Position.class).sort("time").findAll().last());
        } catch (Exception e) {
        }
        // Closing this local instance does not close the db field.
        db.close();

        return position;
    }

}
