/*
 * Keeps MainService running through a self-rescheduling alarm that wakes this IntentService every
 * 30 seconds. A "start" intent saves uid, host, port and bbox plus a "start" flag in
 * SharedPreferences and arms the first "update" alarm. Each "update" runs only while that flag is
 * true: it restarts MainService with the settings if it is not running, then re-arms the alarm. A
 * "stop" intent cancels the pending alarm using the saved settings and clears the flag. Two
 * private helpers dump the logcat buffer or redirect it to a file on external storage.
 */
package net.quasanor.prometheus.gelios_tracker_core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerService extends IntentService {

    private Logger logger = LoggerFactory.getLogger(LoggerService.class.getSimpleName());


    private static final String TAG = "LoggerService";
    /**
     * Delay in milliseconds added to System.currentTimeMillis() for each RTC_WAKEUP alarm, so the
     * device wakes for every check.
     */
    private static final int CHECK_SERVICE_INTERVAL = 30 * 1000; // 30 секунд



    public LoggerService() {
        super("LoggerService");
    }

    public LoggerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("LoggerService onCreate");
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        logger.debug("onHandleIntent");

        // This preferences file, named by TAG, carries the "start" flag and the last settings
        // between separate intents and alarm firings.
        SharedPreferences remember = getBaseContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String action = intent.getAction();

        if (action.equals("start")) {
            logger.debug("start");

            boolean isTracking = remember.getBoolean("start", false);

            String id = intent.getStringExtra("uid");
            String address = intent.getStringExtra("host");
            // 21001 is used whenever the caller gives no port; the same default appears in the
            // stop and update branches.
            int port = intent.getIntExtra("port", 21001);
            boolean bbox = intent.getBooleanExtra("bbox", false);

            //запоминаем id, port, address адрес трега
            remember.edit()
                    .putBoolean("start", true)
                    .putString("uid", id)
                    .putString("host", address)
                    .putInt("port", port)
                    .putBoolean("bbox", bbox)
                    .commit();

            // Copying the incoming intent keeps its target component, so the alarm delivers the
            // "update" back to this service.
            Intent intentToSend = new Intent(intent);

            intentToSend.setAction("update");
            intentToSend.putExtra("uid", id);
            intentToSend.putExtra("host", address);
            intentToSend.putExtra("port", port);
            intentToSend.putExtra("bbox", bbox);

            // A matching PendingIntent may already exist ("stop" makes one from the remembered
            // values); FLAG_UPDATE_CURRENT gives it this request's extras.
            PendingIntent pint = PendingIntent.getService(getApplicationContext(), 0, intentToSend, PendingIntent.FLAG_UPDATE_CURRENT);

            // A one-shot alarm: for a start at time T it fires at T + 30000 ms, and the update
            // branch keeps the loop going.
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_SERVICE_INTERVAL, pint);
        }

        if (action.equals("stop")) {
            logger.debug("stop");

            // The saved values are read back because a "stop" intent need not carry them.
            String id = remember.getString("uid", "");
            String address = remember.getString("host", "");
            int port = remember.getInt("port", 21001);
            boolean bbox = remember.getBoolean("bbox", false);

            Intent intentToSend = new Intent(intent);
            intentToSend.setAction("update");
            intentToSend.putExtra("uid", id);
            intentToSend.putExtra("host", address);
            intentToSend.putExtra("port", port);
            intentToSend.putExtra("bbox", bbox);

            // Extras take no part in PendingIntent matching, so the same request code 0, the
            // action "update" and the copied component are enough for cancel to find the armed
            // alarm.
            PendingIntent pint = PendingIntent.getService(getApplicationContext(), 0, intentToSend, 0);
            mgr.cancel(pint);

            // Clearing the flag also ends an "update" that has already been delivered, because the
            // update branch checks the flag before it re-arms.
            remember.edit().putBoolean("start", false).commit();
        }

        if (action.equals("update")) {
            // When the flag is false, nothing is re-armed, so the watchdog loop ends here.
            boolean isTracking = remember.getBoolean("start", false);
            if(isTracking)

            {
                logger.debug("update");

                // The restart happens only when no running service has MainService's fully
                // qualified class name.
                boolean haveToRestart = !isMyServiceRunning(MainService.class);

                //проверяем запущен ли сервис
                if (haveToRestart) {
                    logger.debug("!!!!!!!!!!!!!!!!!LoggerService RESTART!!!!!!!!!!!!!!");
                    //перезапускаем сервис
                    String id = intent.getStringExtra("uid");
                    String address = intent.getStringExtra("host");
                    int port = intent.getIntExtra("port", 21001);
                    boolean bbox = intent.getBooleanExtra("bbox", false);

                    logger.debug("intentToSend: id = " + id + " address = " + address + " port = " + port);

                    Intent intentToSend = new Intent(getBaseContext(), MainService.class);
                    intentToSend.putExtra("uid", id);
                    intentToSend.putExtra("host", address);
                    intentToSend.putExtra("port", port);
                    intentToSend.putExtra("bbox", bbox);

                    // From Android O on, background apps must use startForegroundService, and the
                    // started service must then call startForeground soon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intentToSend);
                    } else {
                        startService(intentToSend);
                    }
                }

                // With flags 0 an existing matching PendingIntent is reused as it is, and the next
                // check is scheduled 30 seconds from now.
                PendingIntent pint = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_SERVICE_INTERVAL, pint);
            }
        }
    }


    /**
     * Проверяет запущен ли сервис
     * @param serviceClass класс сервиса, проверяем запущен ли он себя
     * @return true - если сервис уже запущен, false - если еще не запущен
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }





    private void readLogCat(){


        StringBuilder log = new StringBuilder();
        try
        {
            // "logcat -d" prints the current log buffer and exits, so the loop ends at the end of
            // the stream.
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()),4096);
            String line = "";
            final String separator = System.getProperty("line.separator");
            while ((line = bufferedReader.readLine()) != null)
            {
                log.append(line);
                log.append(separator);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    private void redirectLogcat(){
        // Nothing is written unless external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File folder = new File(Environment.getExternalStorageDirectory() +
                    "/MyPersonalAppFolder");
            File saveFolder = new File(folder + "/log");

            File file = new File(saveFolder, "logcat" + System.currentTimeMillis() + ".txt");

            // mkdir creates only one level, so the parent folder has to be created before the log
            // subfolder.
            if (! folder.exists()){
                folder.mkdir();
            }
            if(! saveFolder.exists()){
                saveFolder.mkdir();
            }

            try {
                // The buffer is cleared first so that the file gets only entries logged after this
                // point; "logcat -f" then keeps writing to the file as a separate process.
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + file);
                logger.debug("LoggerService redirect");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
