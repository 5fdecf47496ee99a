/*
 * Turns raw platform location fixes into Position broadcasts, using Google Play services' fused
 * provider when it is available and the platform LocationManager otherwise; both deliver fixes as
 * broadcasts through one PendingIntent. onStart builds an Rx chain that throttles fixes, switches
 * bad-signal mode, drops inaccurate fixes, detects standing still, keeps only fixes that changed
 * enough, tags SOS/Assist requests and sends each Position as a local broadcast. A second
 * subscription listens for SOS/Assist commands, which reset the standstill state and force the
 * fast interval. The transformers and callbacks share mutable fields (interval, mode flags,
 * buffer, last sent fix) and restart updates by calling onStopUpdate and then onStartUpdate.
 * onStop ends both subscriptions.
 */
package net.quasanor.prometheus.gelios_tracker_core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.quasanor.prometheus.gelios_tracker_core.model.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationProvider {
    private final Logger logger = LoggerFactory.getLogger(LocationProvider.class.getSimpleName());
    //  minimal location accuracy (meters); SOS/Assist use MIN_ACCURACY_SOS
    private final int MIN_ACCURACY = 50;
    /**
     * Looser accuracy limit, in meters, used while an SOS or Assist request is pending;
     * SOS_ACCURACY_TIMEOUT (ms) lets any fix pass once its time is more than 2000 ms after the
     * request time.
     */
    private final int MIN_ACCURACY_SOS = 100;
    private final int SOS_ACCURACY_TIMEOUT = 2000;
    //Gelios/VL location update interval:
    private final int LOCATION_UPDATE_INTERVAL = 3000;
    /**
     * Intervals in ms: 20000 while parked and 30000 in bad-signal mode, which starts after
     * 1,200,000 ms (20 minutes) without a fix of 50 m or better.
     */
    private final int LOCATION_UPDATE_MAX_INTERVAL = 20000;
    private final int LOCATION_UPDATE_BAD_GPS_INTERVAL = 30000;
    private final int BAD_SIGNAL_INTERVAL = 20 * 60 * 1000;
    /**
     * Slow fixes must stay within 50 m of each other for 120000 ms before parking mode starts.
     */
    private final int IDLE_TIME_DETECT = 2 * 60 * 1000;
    /**
     * Send thresholds for moving fixes: speed change in m/s and heading change in whole degrees.
     */
    private final float MIN_DELTA_SPEED = 1.0f;
    private final int MIN_DELTA_BEARING = 15;
    // distance for new position
    private final int MIN_MOVING_DISTANCE = 100;
    /**
     * 120000 ms plus ten 3000 ms intervals, i.e. 150000 ms.
     */
    private final int MOVING_POSITION_INTERVAL = 2 * 60 * 1000 + LOCATION_UPDATE_INTERVAL * 10;
    // 1.4 m/s => ~5 km/h
    private final float MIN_ZERO_SPEED = 1.4f;
    //Gelios/VL location min  distance for new position
    private final int MIN_DISTANCE = 50;

    private Context context;
    private Observable<Location> locationObservable;
    /**
     * Last location passed by AutoFilterTransformer; the baseline each new fix is compared with.
     */
    private Location currentPosition;
    private FusedLocationProviderApi fusedLocationProvider;
    private LocationManager locationManager;
    /**
     * Only set when Play services are available; locationRequest is rebuilt on every start with
     * the current interval.
     */
    GoogleApiClient client;
    LocationRequest locationRequest;
    /**
     * Pending flags set by the command listener and cleared once the next Position is tagged; the
     * times come from the command extras and are compared with fix times.
     */
    boolean sosRequest = false;
    long sosRequestTime = 0;
    boolean assistRequest = false;
    long assistRequestTime = 0;

    /**
     * Fix time at which the current run of slow fixes began, 0 while no run is open.
     */
    private long firstTimestampWithZeroSpeed = 0;

    /**
     * Both start out disposed, so the isDisposed checks in onStart and onStop work before the
     * first subscription.
     */
    private Disposable subscriptionLocationUpdate = Disposables.disposed();
    private Disposable subscriptionBroadcastListener = Disposables.disposed();
    /**
     * Shared by both providers: updates are requested and removed through this one PendingIntent.
     */
    private PendingIntent pendingIntent = null;
    /**
     * Compared with System.currentTimeMillis to enter bad-signal mode; the two mode flags steer
     * the request interval and the send filter.
     */
    long timeGoodGps = System.currentTimeMillis();
    boolean badSignalMode = false;
    boolean parkingMode = false;

    /**
     * Slow fixes gathered since firstTimestampWithZeroSpeed; the most accurate becomes
     * freezeLocation, the fix sent when parking starts and the point later fixes are measured
     * from.
     */
    List<Location> buffer = new ArrayList<>();
    Location freezeLocation = null;
    Location lastFreezeLocation = null;

    /**
     * Set on start and cleared on stop for the fused client; it only decides whether the connect
     * is logged.
     */
    boolean googleStart = false;

    /**
     * init runs here, so the provider choice and the PendingIntent stay fixed for the object's
     * life.
     */
    public LocationProvider(Context context) {
        this.context = context;
        init();
    }

    /**
     * Request interval in ms now in effect, 0 until the first onStartUpdate. autoIntervalSettings
     * is true when the user preference is 0, and it enables the parking logic and the send filter.
     */
    private long currentInterval = 0;
    private boolean autoIntervalSettings = true;
    /**
     * -1 until init stores the ConnectionResult code from Play services.
     */
    private int googleApiAvailability = -1;

    public long getCurrentInterval() {
        return currentInterval;
    }

    public boolean isAutoIntervalSettings() {
        return autoIntervalSettings;
    }

    public int getGoogleApiAvailability() {
        return googleApiAvailability;
    }

    /**
     * Picks the provider once: on ConnectionResult.SUCCESS the fused API and a GoogleApiClient are
     * prepared, otherwise the LocationManager service; the other field is left null, and every
     * later method branches on fusedLocationProvider.
     */
    private void init() {
        // All channels share the package-name action and are told apart by flags: 16 tags platform
        // location deliveries, 1 incoming commands, 2 outgoing positions. The filters compare
        // flags with ==, so no other flag may be added. The package keeps the deliveries in this
        // app.
        Intent startBroadCast = new Intent(context.getPackageName())
                .setPackage(context.getPackageName())
                .setFlags(MainService.LOCATION_UPDATE);
        // Requests and removals both pass this same object, so a removal cancels what the earlier
        // request registered.
        pendingIntent = PendingIntent.getBroadcast(context, 1, startBroadCast, PendingIntent.FLAG_UPDATE_CURRENT);

        googleApiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        logger.debug("GoogleApiAvailability: " + googleApiAvailability);
        if (googleApiAvailability == ConnectionResult.SUCCESS) {
            fusedLocationProvider = LocationServices.FusedLocationApi;
            locationManager = null;

            client = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
            // Built with interval 0 here; onStartUpdate replaces it before any connect.
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);
        } else {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            fusedLocationProvider = null;
        }
    }

    /**
     * Builds the raw fix stream for the chosen provider, subscribes the processing chain and the
     * command listener, and then requests updates. Calling it again disposes the previous
     * subscriptions first, so only the new chain receives broadcasts.
     */
    public void onStart() {

        if (fusedLocationProvider != null) {

            // Only senders holding this app's signature permission reach the receiver.
            locationObservable = RxBroadcast.fromBroadcast(context,
                    new IntentFilter(context.getPackageName()),
                    context.getPackageName() + ".permission.LOCATION_UPDATES", null)
                    .filter(new Predicate<Intent>() {
                        @Override
                        public boolean test(Intent intent) throws Exception {
                            return intent.getFlags() == MainService.LOCATION_UPDATE && LocationResult.hasResult(intent);
                        }
                    })
                    .map(new Function<Intent, Location>() {
                        @Override
                        public Location apply(Intent intent) throws Exception {
                            logger.debug("location updated");
                            // A fused result may batch several fixes; only the last one is
                            // forwarded.
                            return LocationResult.extractResult(intent).getLastLocation();
                        }
                    });

        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                // minDistance 0 leaves all filtering to the chain below; onStartUpdate at the end
                // of onStart requests again with the interval it sets.
                locationManager.requestLocationUpdates(currentInterval,
                        0, criteria, pendingIntent);
            } catch (SecurityException error) {
                logger.error(error.getMessage());
            }

            locationObservable = RxBroadcast.fromBroadcast(context,
                    new IntentFilter(context.getPackageName()),
                    context.getPackageName() + ".permission.LOCATION_UPDATES", null)
                    .filter(new Predicate<Intent>() {
                        @Override
                        public boolean test(Intent intent) throws Exception {
                            // Provider status deliveries carry no location and are dropped.
                            return intent.getFlags() == MainService.LOCATION_UPDATE && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
                        }
                    })
                    .map(new Function<Intent, Location>() {
                        @Override
                        public Location apply(Intent intent) throws Exception {
                            logger.debug("location updated");
                            return (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                        }
                    });

        }

        if (!subscriptionLocationUpdate.isDisposed())
            subscriptionLocationUpdate.dispose();

        // Order matters: throttling and mode switching see every raw fix before the send filter,
        // and the send filter records the sent fix in currentPosition before it becomes a
        // Position.
        subscriptionLocationUpdate = locationObservable
                .doOnNext(new Consumer<Location>() {
                    @Override
                    public void accept(Location location) throws Exception {
                        logger.debug("RAW => " + location);
                    }
                })
                .compose(new UpdateIntervalTransformerExtend())
                .compose(new AutoFilterTransformer())
                .map(new Function<Location, Position>() {
                    @Override
                    public Position apply(Location location) throws Exception {
                        return Position.fromLocation(location);
                    }
                })
                .doOnNext(new Consumer<Position>() {
                    @Override
                    public void accept(Position position) throws Exception {
                        // Only the first Position after a command is tagged; clearing the flags
                        // here also ends the relaxed accuracy rule and the pass-all rule in both
                        // transformers.
                        if (sosRequest || assistRequest) {
                            if (sosRequest) {
                                position.setSos(sosRequest);
                                sosRequest = false;
                            }
                            if (assistRequest) {
                                position.setAssist(assistRequest);
                                assistRequest = false;
                            }
                        }
                        logger.debug("POSITION => " + position);
                    }
                })
                .doOnNext(new Consumer<Position>() {
                    @Override
                    public void accept(Position position) throws Exception {
                        // Sent locally with flag POSITION_PROVIDER and the Position under the key
                        // "position"; the final subscriber does nothing more.
                        Intent intent = new Intent(context.getPackageName())
                                .setFlags(MainService.POSITION_PROVIDER)
                                .putExtra("position", position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .subscribe(new Consumer<Position>() {
                    @Override
                    public void accept(Position position) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error ends the chain; it is logged, and nothing resubscribes until
                        // onStart runs again.
                        logger.error(Log.getStackTraceString(throwable));
                    }
                });


        if (!subscriptionBroadcastListener.isDisposed())
            subscriptionBroadcastListener.dispose();

        // Commands arrive as local broadcasts with flag BROADCAST_PROVIDER; the sos and assist
        // extras hold the request time as a long.
        subscriptionBroadcastListener = RxBroadcast.fromLocalBroadcast(context,
                new IntentFilter(context.getPackageName()))
                .filter(new Predicate<Intent>() {
                    @Override
                    public boolean test(Intent intent) throws Exception {
                        return (intent.getFlags() == MainService.BROADCAST_PROVIDER
                                && (intent.hasExtra("sos") || intent.hasExtra("assist")));
                    }
                })
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        if (intent.hasExtra("sos")) {
                            sosRequest = true;
                            sosRequestTime = intent.getLongExtra("sos", 0);
                            logger.debug("request SOS");
                        }
                        if (intent.hasExtra("assist")) {
                            assistRequest = true;
                            assistRequestTime = intent.getLongExtra("assist", 0);
                            logger.debug("request Assist");
                        }
                        // Clears the standstill state so the next fixes are not held back by
                        // parking mode, then restarts at 3000 ms whatever the user interval is.
                        firstTimestampWithZeroSpeed = 0;
                        buffer.clear();
                        parkingMode = false;
                        freezeLocation = null;

                        onStopUpdate();
                        onStartUpdate(LOCATION_UPDATE_INTERVAL);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });


        // First request: reads the user interval and starts updates.
        onStartUpdate();

    }

    /**
     * The preference is in seconds; 0 or absent selects auto mode at 3000 ms. Example: 10 gives
     * userInput 10000 and turns auto off, so the send filter and the parking logic are skipped.
     * Both mode flags are reset; freezeLocation is not.
     */
    private void onStartUpdate() {
        int userInput = PreferenceManager.getDefaultSharedPreferences(context).getInt(MainService.GPS_UPDATE_INTERVAL, 0) * 1000;
        autoIntervalSettings = (userInput == 0);
        badSignalMode = false;
        parkingMode = false;

        onStartUpdate(autoIntervalSettings ? LOCATION_UPDATE_INTERVAL : userInput);
    }

    /**
     * Stores the interval and requests updates. On the fused path the new request is used in
     * onConnected once the client connects; the LocationManager path requests directly with
     * minDistance 0 and logs a missing permission.
     */
    private void onStartUpdate(long interval) {
        currentInterval = interval;
        logger.debug("interval->" + interval);
        if (fusedLocationProvider != null) {
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);
            googleStart = true;
            client.registerConnectionCallbacks(connectionCallbacks);
            client.connect();
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                locationManager.requestLocationUpdates(currentInterval,
                        0, criteria, pendingIntent);
            } catch (SecurityException error) {
                logger.error(error.getMessage());
            }
        }
    }

    /**
     * Each restart in this class calls this before onStartUpdate, so the callbacks registered by
     * the previous start are removed before they are registered again.
     */
    private void onStopUpdate() {
        if (fusedLocationProvider != null) {
            googleStart = false;
            // Updates are removed only while connected; disconnecting also ends a connect still
            // in progress.
            if (client.isConnected()) {
                fusedLocationProvider.removeLocationUpdates(client, pendingIntent);
            }
            client.disconnect();
            client.unregisterConnectionCallbacks(connectionCallbacks);

        } else {
            try {
                // Errors from removeUpdates are only logged, so stopping goes on to dispose the
                // chains.
                locationManager.removeUpdates(pendingIntent);
            } catch (Exception e) {
                logger.debug("onStop " + e.getMessage());
            }
        }
    }

    /**
     * Stops platform updates before disposing both chains; a later onStart rebuilds them.
     */
    public void onStop() {
        onStopUpdate();
        if (!subscriptionBroadcastListener.isDisposed())
            subscriptionBroadcastListener.dispose();

        if (!subscriptionLocationUpdate.isDisposed())
            subscriptionLocationUpdate.dispose();

    }

    /**
     * onConnected requests updates with whatever locationRequest the latest onStartUpdate built.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (googleStart) {
                logger.debug("GoogleApiClient connected");
            }
            fusedLocationProvider.requestLocationUpdates(client, locationRequest, pendingIntent);
        }

        @Override
        public void onConnectionSuspended(int i) {
            logger.debug("GoogleApiClient suspended");
        }
    };

    /**
     * Throttles raw fixes, switches bad-signal mode, drops inaccurate fixes and runs the parking
     * detector that changes the request interval; the send decision is left to
     * AutoFilterTransformer.
     */
    class UpdateIntervalTransformerExtend implements ObservableTransformer<Location, Location> {
        @Override
        public ObservableSource<Location> apply(Observable<Location> upstream) {
            // Passes the first fix in each window of 90% of currentInterval, so fixes arriving a
            // little early still pass: for 3000 ms the window is 2700 ms. The value is read once,
            // when onStart composes the chain before onStartUpdate sets the interval, so later
            // restarts do not change it.
            return upstream.throttleFirst((long) (currentInterval * 0.90), TimeUnit.MILLISECONDS)
                    .doOnNext(new Consumer<Location>() {
                        @Override
                        public void accept(Location location) throws Exception {
                            // timeGoodGps starts at creation, so the 20 minutes without a fix of
                            // 50 m or better count from there.
                            if (location.getAccuracy() <= MIN_ACCURACY) {
                                timeGoodGps = location.getTime();
                            }
                            // Any fix of 50 m or better ends bad-signal mode and restarts with the
                            // user or auto interval through onStartUpdate(); the return skips the
                            // entry check for this fix.
                            if (badSignalMode && location.getAccuracy() <= MIN_ACCURACY) {
                                badSignalMode = false;
                                parkingMode = false;
                                freezeLocation = null;
                                logger.debug("INCREASE FREQUENCY GPS");
                                onStopUpdate();
                                onStartUpdate();
                                return;
                            }
                            // Runs on every throttled fix, accurate or not, because it comes
                            // before the accuracy filter. Example: last good fix at T and the
                            // clock now past T + 1,200,000 ms, so the interval becomes 30000 ms.
                            if (!badSignalMode && timeGoodGps + BAD_SIGNAL_INTERVAL < System.currentTimeMillis()) {
                                badSignalMode = true;
                                logger.debug("REDUCE FREQUENCY GPS");
                                onStopUpdate();
                                onStartUpdate(LOCATION_UPDATE_BAD_GPS_INTERVAL);
                            }
                        }
                    })
                    .filter(new Predicate<Location>() {
                        @Override
                        public boolean test(Location location) throws Exception {
                            // While a request is pending, a fix passes at 100 m or better, or when
                            // it is more than 2000 ms newer than the request time; e.g. request at
                            // t, a 300 m fix at t + 2500 passes. SOS is checked before Assist.
                            if (sosRequest) {
                                return location.getAccuracy() <= MIN_ACCURACY_SOS
                                        || location.getTime() - sosRequestTime > SOS_ACCURACY_TIMEOUT;
                            } else if (assistRequest) {
                                return location.getAccuracy() <= MIN_ACCURACY_SOS
                                        || location.getTime() - assistRequestTime > SOS_ACCURACY_TIMEOUT;
                            } else {
                                return location.getAccuracy() <= MIN_ACCURACY;
                            }
                        }
                    })
                    .doOnNext(new Consumer<Location>() {
                        @Override
                        public void accept(Location currentLocation) throws Exception {

                            // Parking detector, only in auto mode: open a run on the first slow
                            // fix; buffer slow fixes and drop the run if any buffered fix is over
                            // 50 m from the current one; close it on a fix faster than 1.4 m/s;
                            // enter parking after 120000 ms; while parked, leave on a closed run
                            // or a move of more than 50 m from freezeLocation.
                            if (autoIntervalSettings) {
                                logger.debug("change interval block");
                                // A speed of exactly 1.4 m/s neither opens a run here nor closes
                                // one in the third step.
                                if (firstTimestampWithZeroSpeed == 0 && currentLocation.getSpeed() < MIN_ZERO_SPEED) {
                                    logger.debug("1");
                                    firstTimestampWithZeroSpeed = currentLocation.getTime();
                                    buffer.clear();
                                }

                                if (firstTimestampWithZeroSpeed != 0 && currentLocation.getSpeed() < MIN_ZERO_SPEED
                                        && !parkingMode) {
                                    logger.debug("2");
                                    buffer.add(currentLocation);
                                    // Example: buffered fixes at 0 m and 30 m from the current one
                                    // keep the run; one at 60 m resets the run and the buffer, and
                                    // the next slow fix opens a new run.
                                    for (Location l : buffer
                                            ) {
                                        if (currentLocation.distanceTo(l) > MIN_DISTANCE) {
                                            firstTimestampWithZeroSpeed = 0;
                                            break;
                                        }
                                    }
                                    if (firstTimestampWithZeroSpeed == 0) {
                                        logger.debug("2.1");
                                        buffer.clear();
                                    }
                                }

                                if (currentLocation.getSpeed() > MIN_ZERO_SPEED) {
                                    logger.debug("3");
                                    firstTimestampWithZeroSpeed = 0;
                                    buffer.clear();
                                }

                                // Compares wall-clock time with the fix time that opened the run.
                                // The return skips the parked check below for this fix, but the
                                // fix still flows on to AutoFilterTransformer, whose map then sets
                                // freezeLocation.
                                if (firstTimestampWithZeroSpeed > 0 &&
                                        System.currentTimeMillis() - firstTimestampWithZeroSpeed > IDLE_TIME_DETECT &&
                                        !parkingMode) {
                                    logger.debug("REDUCE FREQUENCY");
                                    parkingMode = true;
                                    onStopUpdate();
                                    onStartUpdate(LOCATION_UPDATE_MAX_INTERVAL);
                                    return;
                                }

                                if (parkingMode) {
                                    float[] distance = new float[1];
                                    distance[0] = 0;
                                    // freezeLocation is read here; AutoFilterTransformer's map
                                    // sets it on the first fix after parking starts.
                                    Location.distanceBetween(freezeLocation.getLatitude(),
                                            freezeLocation.getLongitude(),
                                            currentLocation.getLatitude(),
                                            currentLocation.getLongitude(),
                                            distance);
                                    lastFreezeLocation = currentLocation;
                                    // A run closed by a fast fix, or a point more than 50 m from
                                    // the frozen one, ends parking and returns to 3000 ms.
                                    if (firstTimestampWithZeroSpeed == 0 || distance[0] > MIN_DISTANCE) {
                                        logger.debug("INCREASE FREQUENCY");
                                        parkingMode = false;
                                        freezeLocation = null;
                                        onStopUpdate();
                                        onStartUpdate(LOCATION_UPDATE_INTERVAL);
                                    }
                                }

                            }

                        }
                    });
        }


    }

    /**
     * Decides which fixes are sent: all of them while a command is pending or in manual interval
     * mode, only the freeze fix while parked, and otherwise those that differ enough from
     * currentPosition. Each passed fix becomes the new currentPosition.
     */
    class AutoFilterTransformer implements ObservableTransformer<Location, Location> {

        @Override
        public ObservableSource<Location> apply(Observable<Location> upstream) {
            return upstream
                    .filter(new Predicate<Location>() {
                        @Override
                        public boolean test(Location location) throws Exception {
                            if (sosRequest || assistRequest) {
                                logger.debug("a=f POS SKIP=> " + false);
                                return true;
                            }
                            if (!autoIntervalSettings) {
                                logger.debug("a=f POS SKIP=> " + false);
                                return true;
                            }

                            // while parked, only the first (freeze) position is passed
                            if (parkingMode) {
                                logger.debug("p=t POS SKIP=>" + (freezeLocation == null));
                                // Later parked fixes are dropped while freezeLocation stays set,
                                // so nothing more is sent until parking ends.
                                return freezeLocation == null;
                            }

                            // With no previous sent fix, or one at exactly 0,0, the fix is sent
                            // without comparison.
                            boolean keep = currentPosition == null
                                    || (currentPosition.getLatitude() == 0.0 && currentPosition.getLongitude() == 0.0);

                            if (keep) {
                                logger.debug("POS SKIP=> " + false);
                                return true;
                            }

                            float[] distance = new float[1];
                            distance[0] = 0;
                            Location.distanceBetween(currentPosition.getLatitude(),
                                    currentPosition.getLongitude(),
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    distance);

                            // The heading difference is folded into 0 to 180: bearings 350 and 10
                            // give 340, which folds to 20 and exceeds 15. The int cast truncates,
                            // so a 15.9 degree change counts as 15.
                            int bearingDelta = (int) Math.abs(location.getBearing() - currentPosition.getBearing());
                            bearingDelta = bearingDelta >= 180 ? 360 - bearingDelta : bearingDelta;

                            // Above 1.4 m/s a fix is sent when speed changed by more than 1 m/s, heading
                            // by more than 15°, it moved more than 100 m, or at least 150000 ms passed
                            // since the last sent fix. Slower fixes are sent only when more than 50 m
                            // away.
                            keep = location.getSpeed() > MIN_ZERO_SPEED ?
                                    Math.abs(location.getSpeed() - currentPosition.getSpeed()) > MIN_DELTA_SPEED
                                            || bearingDelta > MIN_DELTA_BEARING
                                            || distance[0] > MIN_MOVING_DISTANCE
                                            || (location.getTime() - currentPosition.getTime()) >=
                                            MOVING_POSITION_INTERVAL :
                                    distance[0] > MIN_DISTANCE;

                            // Example: previous 8.5 m/s, now 10 m/s: the difference of 1.5 exceeds
                            // 1, so the fix is sent even if heading and position barely changed.
                            logger.debug("POS SKIP=>" + !keep);

                            return keep;

                        }
                    }).map(new Function<Location, Location>() {
                        @Override
                        public Location apply(Location location) throws Exception {
                            // Command fixes pass unchanged, so no buffered stop point replaces
                            // them.
                            if (sosRequest || assistRequest)
                                return location;

                            if (parkingMode) {
                                logger.debug("send freeze");
                                // The most accurate buffered slow fix is sent in place of the
                                // current one, stamped with the current fix's time; with an empty
                                // buffer the current fix itself is used. setTime changes the
                                // buffered object itself.
                                freezeLocation = bestStopLocationFromBuffer(buffer);
                                freezeLocation = freezeLocation == null ? location : freezeLocation;
                                freezeLocation.setTime(location.getTime());
                                return freezeLocation;
                            }

                            return location;
                        }
                    })
                    .doOnNext(new Consumer<Location>() {
                        @Override
                        public void accept(Location location) throws Exception {
                            // Records what was actually sent, which while parked is
                            // freezeLocation, not the raw fix.
                            currentPosition = location;
                        }
                    })
                    ;
        }
    }

    /**
     * Returns null for an empty list, otherwise the fix with the smallest accuracy radius. On ties
     * the earliest wins, because only a strictly smaller value replaces it. Example: radii 20, 8
     * and 8 pick the second fix.
     */
    private Location bestStopLocationFromBuffer(List<Location> buffer) {
        Location l = null;
        logger.debug("bestLocation b_size:" + buffer.size());
        if (buffer.size() == 0)
            return null;
        if (buffer.size() == 1)
            return buffer.get(0);

        l = buffer.get(0);
        for (Location b : buffer) {
            if (b.getAccuracy() < l.getAccuracy()) {
                l = b;
            }
        }
        logger.debug("bestLocation l:" + l);
        return l;
    }

}
