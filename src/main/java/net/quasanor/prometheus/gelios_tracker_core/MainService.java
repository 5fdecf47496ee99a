/*
 * Runs a foreground service that holds a partial wake lock and drives location tracking. Each
 * start command reads uid, host, port and bbox extras, restarts a separate LoggerService with them
 * and restarts the storage provider. Once fine and coarse location permissions are both granted,
 * it (re)starts the location provider and waits for the first position local broadcast before
 * (re)starting the network provider with that position. Components talk through local broadcasts
 * whose action is the package name, with the message kind held in the intent flags. onDestroy
 * stops LoggerService, removes the listeners, releases the wake lock and stops every subscription
 * and provider that exists.
 */
package net.quasanor.prometheus.gelios_tracker_core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import net.quasanor.prometheus.gelios_tracker_core.model.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainService extends Service {

    /**
     * Logger named by the simple class name, so log lines show "MainService" rather than the full
     * package path.
     */
    private final Logger logger = LoggerFactory.getLogger(MainService.class.getSimpleName());
    /**
     * Created in onCreate, acquired on every start command that does not stop the service, and
     * released in onDestroy.
     */
    private PowerManager.WakeLock wakelock;

    /**
     * Connection settings copied from the most recent start intent; sent on to LoggerService on
     * each start and handed to the network provider when it is first built.
     */
    private String address;
    private int port;
    private boolean blackBox;
    private String id;

    private Observable<Location> locationObservable;
    /**
     * These start out as already-disposed placeholders, so the "dispose if not disposed" checks
     * before each re-subscribe are no-ops on the first run and never meet a null.
     */
    private Disposable subscription = Disposables.disposed();
    private Disposable subscriptionMonitor = Disposables.disposed();
    private Disposable settingsChangedSubscription = Disposables.disposed();

    /**
     * Each provider is built lazily the first time it is needed; after that, every restart calls
     * onStop then onStart on the same instance.
     */
    private LocationProvider locationProvider;
    private NetworkProvider networkProvider;
    private StorageProvider storageProvider;
    /**
     * onCreate sets exactly one of these two, depending on Play services availability; a null
     * locationGoogleApi also decides whether the provider-change receiver is registered.
     */
    private FusedLocationProviderApi locationGoogleApi;
    private LocationManager locationManager;

    /**
     * Notification id passed to startForeground for the persistent service notification.
     */
    public static final int NOTIFY_ID = 777;
    /**
     * Any start intent that carries an extra under this key stops the service, whatever its value.
     */
    public static final String STOP_SERVICE = "stop";
    public static final String GPS_UPDATE_INTERVAL = "i_update";

    private final String KEY_NOTIFICATION_CHANNEL_ID = "location_service";

    /**
     * Message kinds carried in the flags of local broadcasts. Each kind is a single bit, but the
     * receivers here compare the whole flags value with ==. So a broadcast with flags 32 matches
     * UPDATE_INTERVAL_CHANGED, while one with flags 34 (32 plus POSITION_PROVIDER) matches neither
     * kind.
     */
    public static final int LOCATION_UPDATE = 1 << 4;
    public static final int BROADCAST_PROVIDER = 1 << 0;
    public static final int POSITION_PROVIDER = 1 << 1;
    public static final int STORAGE_PROVIDER = 1 << 2;
    public static final int NETWORK_PROVIDER = 1 << 3;
    public static final int UPDATE_INTERVAL_CHANGED = 1 << 5;

    /**
     * Sets up what outlives single start commands: the foreground notification, the monitor, the
     * location backend, the wake lock and both listeners.
     */
    @Override
    public void onCreate() {
        logger.info("onCreate");

        PendingIntent contentIntent;
        // The PendingIntent to launch our activity if the user selects
        // this notification
        Intent notificationIntent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());

        // SINGLE_TOP reuses the launch activity if it is already on top; FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with request code 0 so the newest intent is used.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The channel must exist before the notification is built with its id, because on Android
        // 8 and later a notification posted to an unknown channel is not shown.
        initChannel(getApplicationContext());

        startForeground(MainService.NOTIFY_ID, new NotificationCompat.Builder(this, KEY_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat)
                .build());

        startMonitor();

        // Any result other than SUCCESS, such as missing, outdated or disabled Play services,
        // falls back to the platform LocationManager.
        int googleAPIAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        logger.debug("GoogleApiAvailability: " + googleAPIAvailable);


        if(googleAPIAvailable == ConnectionResult.SUCCESS) {
            locationGoogleApi = LocationServices.FusedLocationApi;
            locationManager = null;
            // This client is only built here, not connected; getFusedObserver builds and connects
            // its own separate client.
            client = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();

        } else {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            locationGoogleApi = null;
        }

        PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; the tag is derived
        // from the app name.
        wakelock = powerMgr.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + "_sync_wake_lock");
        wakelock.setReferenceCounted(false);


        // Registered last, after locationGoogleApi is decided, because registerGpsStatusChanged
        // reads it to choose whether to register.
        registerSettingChange();
        registerGpsStatusChanged();
    }

    /**
     * Does nothing below API 26. Creating a channel whose id already exists does not duplicate it,
     * so calling this on every onCreate is harmless.
     */
    private void initChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            CharSequence name = context.getString(R.string.foregroung_notification_channel_name);
            String description = context.getString(R.string.foregroung_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =
                    new NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID, name, importance);

            mChannel.setDescription(description);
            // Set the Notification Channel for the Notification Manager.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Disposes any earlier subscription first, so calling this twice still leaves only one
     * listener.
     */
    private void registerSettingChange() {
        if(!settingsChangedSubscription.isDisposed()) {
            settingsChangedSubscription.dispose();
        }

        settingsChangedSubscription = RxBroadcast
                .fromLocalBroadcast(getApplicationContext(),
                        new IntentFilter(getApplicationContext().getPackageName()))
                .doOnNext(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        if(intent.getFlags() == UPDATE_INTERVAL_CHANGED) {
                            logger.debug("UPDATE_INTERVAL_CHANGED");
                            // Stop then start re-creates the location updates, so a changed
                            // update interval takes effect; nothing happens before the
                            // provider exists.
                            if(locationProvider != null) {
                                locationProvider.onStop();
                                locationProvider.onStart();
                            }
                        }
                    }
                })
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Counterpart of registerSettingChange, called from onDestroy.
     */
    private void unregisterSettingChange() {
        if(!settingsChangedSubscription.isDisposed()) {
            settingsChangedSubscription.dispose();
        }

    }

    /**
     * Registered only when Play services were unavailable. unregisterGpsStatusChanged tests the
     * same field, which only onCreate sets, so registration and removal stay paired.
     */
    private void registerGpsStatusChanged() {
        if(locationGoogleApi == null) {
            getApplicationContext().registerReceiver(gpsReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    private void unregisterGpsStatusChanged() {
        if(locationGoogleApi == null) {
            getApplicationContext().unregisterReceiver(gpsReceiver);
        }
    }

    /**
     * On a location-provider change, re-runs the permission check and restarts the location
     * provider. It logs true when a restart happened, and only the completion when permissions are
     * missing.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if((intent.getAction() != null) && (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))) {
                logger.debug("LPR onStatusChanged:" + intent.toString());

                // The returned disposable is not kept; the stream emits at most one value and then
                // completes on its own.
                startLocationProvider()
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                logger.info("LPR permission:" + aBoolean);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.info("LPR error:" + throwable.getMessage());

                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                                logger.info("LPR compl");

                            }
                        });
            }
        }
    };

    /**
     * Both steps are start commands to LoggerService: "stop" first, then "start" with the current
     * id, host, port and bbox values.
     */
    private void restartLoggerService() {
        stopLoggerService();
        startService(new Intent(getApplicationContext(), LoggerService.class)
                .setAction("start")
                .putExtra("uid", id)
                .putExtra("host", address)
                .putExtra("port", port)
                .putExtra("bbox", blackBox));
    }

    private void stopLoggerService() {
        startService(new Intent(getApplicationContext(), LoggerService.class)
                .setAction("stop"));
    }

    /**
     * Can run many times over one service lifetime; each run re-reads the settings and restarts
     * every provider in place instead of creating new ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand: " + getApplicationContext().getPackageName());

        // Returns before the wake lock is acquired; stopSelf leads to onDestroy, which releases
        // the lock only if it is held.
        if (intent.hasExtra(MainService.STOP_SERVICE)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Acquired with no timeout and not counted, so onDestroy's one release frees it however
        // many starts came.
        wakelock.acquire();
        logger.debug("wakelock acquired");

        // Missing extras give null strings, port 20209 and bbox false. A failure here is logged,
        // and the method continues with whatever fields were already set.
        try {
            id = intent.getStringExtra("uid");
            address = intent.getStringExtra("host");
            port = intent.getIntExtra("port", 20209);
            blackBox = intent.getBooleanExtra("bbox", false);

            logger.debug("intent: id = " + id + " address = " + address + " port = " + port);
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
        }

        restartLoggerService();

        // The blackBox value reaches StorageProvider only through its constructor, so it comes
        // from the first start; later starts restart that same instance.
        if (storageProvider == null) {
            storageProvider = new StorageProvider(this, blackBox);
        } else {
            storageProvider.onStop();
        }
        storageProvider.onStart();

        // Both permissions are required. Without them, neither the location nor the network
        // provider is touched in this command, though the provider-change receiver may later start
        // the location provider.
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) &&
                ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED))) {

            // Waits for the first position broadcast before starting the network provider
            Observable<Position> locationObservable = Observable.just(true)
                    .concatMap(new Function<Boolean, ObservableSource<Position>>() {
                        @Override
                        public ObservableSource<Position> apply(Boolean next) throws Exception {
                            return RxBroadcast.fromLocalBroadcast(getApplicationContext(),
                                    new IntentFilter(getApplicationContext().getPackageName()))
                                    .filter(new Predicate<Intent>() {
                                        @Override
                                        public boolean test(Intent intent) throws Exception {
                                            // Only broadcasts whose flags equal POSITION_PROVIDER
                                            // exactly and that carry a non-null "position" extra
                                            // pass.
                                            if (intent.getFlags() == POSITION_PROVIDER) {
                                                return intent.getParcelableExtra("position") != null;
                                            }

                                            return false;
                                        }
                                    })
                                    .map(new Function<Intent, Position>() {
                                        @Override
                                        public Position apply(Intent intent) throws Exception {
                                            return intent.getParcelableExtra("position");
                                        }
                                    })
                                    .firstElement()
                                    .toObservable();
                        }

                    });

            // If a second start command arrives before any position, the earlier wait is dropped,
            // so only one network restart follows.
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }

            subscription = locationObservable
                    .subscribe(new Consumer<Position>() {
                        @Override
                        public void accept(Position next) throws Exception {
                            logger.info("LP:" + next);
                            // address, port and id reach NetworkProvider only through its
                            // constructor, together with the first position; later starts only
                            // stop and start the same instance.
                            if (networkProvider == null) {
                                networkProvider = new NetworkProvider(MainService.this, address, port, id, next);
                            } else {
                                networkProvider.onStop();
                            }
                            networkProvider.onStart();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.debug("LP:onError");
                            logger.error(throwable.getMessage());
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            logger.debug("LP:onCompleted");
                        }
                    });

            // The location provider is started only after the subscription above exists, so a
            // position broadcast sent as soon as it starts is still received.
            if (locationProvider == null) {
                locationProvider = new LocationProvider(this);
            } else {
                locationProvider.onStop();
            }

            locationProvider.onStart();
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Cold stream that checks permissions at subscription time. With both granted, it emits true
     * once after (re)starting the location provider on the main thread; otherwise the filter drops
     * the value and the stream just completes.
     */
    private Observable<Boolean> startLocationProvider() {
        return Observable.just(true)
                .map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean next) throws Exception {
                        return ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) &&
                                ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED)));
                    }
                })
                .filter(new Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean aBoolean) throws Exception {
                        return aBoolean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (locationProvider == null) {
                            locationProvider = new LocationProvider(MainService.this);
                        } else {
                            locationProvider.onStop();
                        }

                        locationProvider.onStart();
                    }
                });
    }

    /**
     * Logs memory use and location-provider state; the first tick comes three minutes after the
     * call, not at once.
     */
    private void startMonitor() {
        if (!subscriptionMonitor.isDisposed()) {
            subscriptionMonitor.dispose();
        }

        subscriptionMonitor = Observable.interval(3, TimeUnit.MINUTES)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long next) throws Exception {
                        // Bytes are divided by 1048576 (2^20) to get megabytes; for example
                        // 52428800 bytes prints as "50.00" because the format fixes exactly two
                        // fraction digits.
                        Double allocNative = Debug.getNativeHeapAllocatedSize() / 1048576.0;
                        Double maxNative = Debug.getNativeHeapSize() / 1048576.0;
                        Double freeNative = Debug.getNativeHeapFreeSize() / 1048576.0;
                        DecimalFormat df = new DecimalFormat();
                        df.setMaximumFractionDigits(2);
                        df.setMinimumFractionDigits(2);
                        // "?" marks values that cannot be read yet because no location provider
                        // has been created.
                        String googleApiAvailability = locationProvider != null ?
                                String.valueOf(locationProvider.getGoogleApiAvailability()) : "?";
                        String currentInterval = locationProvider != null ?
                                String.valueOf(locationProvider.getCurrentInterval()) : "?";
                        String isAutoIntervalSettings = locationProvider != null ?
                                String.valueOf(locationProvider.isAutoIntervalSettings()) : "?";
                        logger.debug("-=MONITORING=-");
                        logger.debug("MONITORING debug.heap native: allocated " + df.format(allocNative) + "MB of " + df.format(maxNative) + "MB (" + df.format(freeNative) + "MB free)");
                        logger.debug("MONITORING debug.memory: allocated: " + df.format((Runtime.getRuntime().totalMemory() / 1048576.0)) + "MB of " + df.format((Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB (" + df.format((Runtime.getRuntime().freeMemory() / 1048576.0)) + "MB free)");
                        // Semicolon-separated so the line can be split into fields: a constant 1,
                        // then the availability code, current interval and auto-interval flag.
                        logger.debug("MONITORING 1;"
                                + googleApiAvailability + ";"
                                + currentInterval + ";"
                                + isAutoIntervalSettings);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * The listeners are removed before the providers are stopped, so neither an interval change
     * nor a provider-change event can restart the location provider during teardown.
     */
    @Override
    public void onDestroy() {
        stopLoggerService();
        unregisterSettingChange();
        unregisterGpsStatusChanged();

        // Released only if held; a service stopped by a STOP_SERVICE intent before any other start
        // never acquired the lock.
        if (wakelock.isHeld()) {
            wakelock.release();
        }

        if (!subscription.isDisposed()) {
            subscription.dispose();
        }

        if (!subscriptionMonitor.isDisposed()) {
            subscriptionMonitor.dispose();
        }

        // Any provider may still be null if its start condition, such as granted permissions or a
        // first position, was never met.
        if (networkProvider != null) {
            networkProvider.onStop();
        }
        if (locationProvider != null) {
            locationProvider.onStop();
        }
        if (storageProvider != null) {
            storageProvider.onStop();
        }
        super.onDestroy();
        logger.debug("onDestroy");
    }

    /**
     * Binding is not supported; the service is only started with intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Only logs; removing the app's task does not stop anything here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.debug("onTaskRemoved!!!");
    }

    /**
     * True only when both the GPS and the network providers are enabled.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * Wraps one fine-accuracy LocationManager fix as an Observable that emits a single Position
     * and completes. It uses the locationManager field, which is null when Play services were
     * available; the exception that raises is caught below and sent as onError.
     */
    public Observable<Position> observableListenerWrapper() {
        return Observable.create(new ObservableOnSubscribe<Position>() {
            @Override
            public void subscribe(final ObservableEmitter<Position> e) throws Exception {
                final LocationListener listener = new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        logger.debug("last loc received");
                        // The position is emitted only to a live subscriber, but the listener is
                        // removed and completion signalled either way.
                        if (!e.isDisposed()) {
                            e.onNext(Position.fromLocation(location));
                        }
                        clean(e, this);
                        e.onComplete();

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                logger.debug("start loc listener");
                try {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // A null looper makes the callback arrive on the subscribing thread's looper,
                    // so that thread must have one; otherwise the exception is caught below and
                    // emitted as an error.
                    locationManager.requestSingleUpdate(criteria, listener, null);
                } catch (SecurityException ex) {
                    logger.error("observableListenerWrapper: " + ex.getMessage());
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    }
                } catch (Exception exc) {
                    logger.error(exc.getMessage());
                    if (!e.isDisposed()) {
                        e.onError(exc);
                    }
                }
            }

            // Removes the one-shot listener; failures are logged and emitted as errors if the
            // subscriber is still there.
            private void clean(ObservableEmitter<Position> e, LocationListener listener) {
                try {
                    locationManager.removeUpdates(listener);
                    logger.info("stop loc listener");
                } catch (SecurityException ex) {
                    logger.error("observableListenerWrapper: " + ex.getMessage());
                    if (!e.isDisposed()) {
                        e.onError(ex);
                    }
                } catch (Exception exc) {
                    logger.error("observableListenerWrapper: " + exc.getMessage());
                    if (!e.isDisposed()) {
                        e.onError(exc);
                    }
                }

            }
        });
    }


    /**
     * Set in onCreate only when Play services are available; it is separate from the client that
     * getFusedObserver creates.
     */
    GoogleApiClient client;

    /**
     * Gets one high-accuracy fix from the fused provider: it connects its own client, requests
     * updates once connected, emits the first location, then cleans up and completes. If no fix
     * comes within 20 seconds, a blank Location is emitted instead.
     */
    @SuppressLint("MissingPermission")
    Observable<Location> getFusedObserver() {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            // These fields belong to this one source and are shared by every subscription to the
            // returned Observable; clean sets client to null once it has run. listener keeps the
            // wrapped listener reachable while weakListener is registered.
            WeakLocationListener weakListener;
            LocationListener listener;
            GoogleApiClient client = new GoogleApiClient.Builder(getBaseContext().getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
            // A single high-accuracy update, asked for every 500 ms and at most 10 s late; with
            // setNumUpdates(1), delivery ends after the first location.
            LocationRequest request = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setNumUpdates(1)
                    .setInterval(500)
                    .setFastestInterval(500)
                    .setMaxWaitTime(10000);

            @SuppressLint("MissingPermission")
            @Override
            public void subscribe(final ObservableEmitter<Location> emitter) throws Exception {
                // Updates are requested only in onConnected, because the fused API needs a
                // connected client.
                final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        logger.debug("LPF requestLocationUpdates");
                        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, weakListener);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        logger.debug("LPF  onConnectionSuspended");
                    }
                };
                // The callbacks are registered before connect, so the onConnected call for this
                // connection is not missed.
                client.registerConnectionCallbacks(connectionCallbacks);
                client.connect();


                weakListener = new WeakLocationListener(listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        logger.debug("LPF onChanged");
                        // The callbacks are removed before clean, so a later reconnect of this
                        // client cannot request updates again.
                        emitter.onNext(location);
                        if (client != null) {
                            client.unregisterConnectionCallbacks(connectionCallbacks);
                        }
                        clean(emitter);
                        emitter.onComplete();
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                        logger.debug("LPF onStChanged");

                    }

                    @Override
                    public void onProviderEnabled(String s) {
                        logger.debug("LPF onEnabled");
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                        logger.debug("LPF onDisabled");
                    }

                });
                // A timeout or an early dispose cleans up too.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        clean(emitter);
                    }
                });
            }

            // Safe to call twice, for example from the listener and then from the cancellable: the
            // first call nulls client, so the second does nothing.
            private void clean(ObservableEmitter<Location> emitter) {
                logger.debug("LPF unsubscribe");
                if (client != null) {
                    if (client.isConnected()) {
                        logger.debug("LPF unsubscribe2");
                        // Updates are removed only while the client is connected. It is
                        // disconnected, which also ends a connect in progress, and nulled either
                        // way.
                        LocationServices.FusedLocationApi.removeLocationUpdates(client, weakListener);
                    }
                    client.disconnect();
                    client = null;
                }
            }
        })
                .timeout(20, TimeUnit.SECONDS)
                .onErrorReturn(new Function<Throwable, Location>() {
                    @Override
                    public Location apply(Throwable throwable) throws Exception {
                        logger.debug("LPF timeout");
                        if (throwable instanceof TimeoutException) {
                            // On a timeout, a new blank Location is emitted in place of the error,
                            // and the stream completes normally.
                            return new Location("");
                        } else throw new RuntimeException(throwable.getMessage());
                    }
                })
                .doOnNext(new Consumer<Location>() {
                    @Override
                    public void accept(Location location) throws Exception {
                        logger.debug("LPF doOnNext");

                    }
                });
    }

    /**
     * Adapts a platform LocationListener to the Play services listener type while holding it
     * weakly. Once the wrapped listener has been collected, callbacks are dropped, so the fused
     * API never keeps it alive.
     */
    static class WeakLocationListener implements com.google.android.gms.location.LocationListener {
        private final WeakReference<LocationListener> locationListenerRef;

        WeakLocationListener(LocationListener locationListener) {
            locationListenerRef = new WeakReference<>(locationListener);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Returns without doing anything once the weak reference has been cleared.
            if (locationListenerRef.get() == null) return;
            locationListenerRef.get().onLocationChanged(location);
        }
    }


}
