/*
 * Runs a service that shows an ongoing notification reflecting the blocking state stored in the
 * multiprocess preferences. onCreate caches the preferences and initializes AppActions. Each
 * onStartCommand builds the notification and calls startForeground with id 1, then returns
 * START_STICKY so the system restarts the service after killing it. When parent_statusbar is
 * false, the text shows full, partial or disabled blocking. Otherwise a notification is shown only
 * if child_statusbar is true, with either a default title or the custom_appname value. onDestroy
 * sends a servicewasdestroyed broadcast.
 */
package ru.zenvotia.safecallpro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat.Builder;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;
import ru.zenvotia.safecallpro.data.AppActions;

public class SCPService extends Service {

    Context context;
    MultiprocessSharedPreferences prefs;
    /**
     * Kept across start commands. When unblockall is set no new notification is built, and
     * startForeground receives the one from an earlier call if there is one.
     */
    Notification notification = null;
    Builder builder;
    String title;
    int sdkInt;

    private void sendDestroyedBroadcast() {
        sendBroadcast(new Intent("servicewasdestroyed"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sdkInt = Build.VERSION.SDK_INT;

        context = getBaseContext();
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(getApplicationContext());

        // onCreate runs before the first onStartCommand, so AppActions is initialized before any
        // notification is built.
        AppActions.init(context);
    }

    @Override
    public void onDestroy() {
        AppLog.info("ERT_ destroy scpservice");

        sendDestroyedBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // parent_statusbar false selects the standard notification; when it is true,
            // child_statusbar decides whether any notification is shown at all.
            if (!prefs.getBoolean("parent_statusbar", false)) {
                Intent in = new Intent(getApplicationContext(), MainActivity.class);
                in.setAction("ANDROID.INTENT.ACTION.MAIN");
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent to
                // MainActivity across calls and updates it rather than creating a new one.
                PendingIntent pin = PendingIntent.getActivity(getApplicationContext(), 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
                title = getResources().getString(R.string.app_name);

                if (!prefs.getBoolean("unblockall", false)) {
                    // blockall takes priority over the per-type flags. blockforsms and
                    // blockforcalls both default to true, so with neither key set the text says
                    // blocking is enabled.
                    if (prefs.getBoolean("blockall", false)) {
						builder = new Builder(this);
						builder.setContentTitle(title);
						builder.setContentText(getResources().getString(R.string.blocking_is_enabled)+" "+ getResources().getString(R.string.full_blocking));
						builder.setTicker(getResources().getString(R.string.blocking_is_enabled) + " "+ getResources().getString(R.string.full_blocking));
						builder.setSmallIcon(R.drawable.ic_stat_notify);
						builder.setWhen(0);
						builder.setOngoing(true);
						builder.setContentIntent(pin);
						notification = builder.build();
                    } else if (prefs.getBoolean("blockforsms", true) || prefs.getBoolean("blockforcalls", true)) {
						builder = new Builder(this);
						builder.setContentTitle(title);
						builder.setContentText(getResources().getString(R.string.blocking_is_enabled));
						builder.setTicker(getResources().getString(R.string.blocking_is_enabled));
						builder.setSmallIcon(R.drawable.ic_stat_notify);
						builder.setWhen(0);
						builder.setOngoing(true);
						builder.setContentIntent(pin);
						notification = builder.build();
                    } else {
						builder = new Builder(this);
						builder.setContentTitle(title);
						builder.setContentText(getResources().getString(R.string.blocking_is_disabled));
						builder.setTicker(getResources().getString(R.string.blocking_is_disabled));
						builder.setSmallIcon(R.drawable.ic_stat_notify);
						builder.setWhen(0);
						builder.setOngoing(true);
						builder.setContentIntent(pin);
						notification = builder.build();
                    }
					// These flags add ongoing and no-clear on top of setOngoing, so a clear-all
					// action in the notification shade does not remove the notification.
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					notification.flags |= Notification.FLAG_NO_CLEAR;
				}

                // The same id 1 is used each time, so the foreground notification is replaced
                // rather than stacked.
                if (notification != null) startForeground(1, notification);
            } else if (prefs.getBoolean("child_statusbar", false)) {
                Intent in = new Intent(getApplicationContext(), MainActivity.class);
                in.setAction("ANDROID.INTENT.ACTION.MAIN");
                PendingIntent pin = PendingIntent.getActivity(getApplicationContext(), 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

                if (!prefs.getBoolean("unblockall", false)) {
                    String text	 = getResources().getString(R.string.black_swan_is_on);
                    // An empty custom_appname, which is the default, keeps the stock title and
                    // on-text. A non-empty value replaces both. Example: with custom_appname set,
                    // that single string becomes the title, the text and the ticker.
                    if (prefs.getString("custom_appname", "").equalsIgnoreCase("")) title = getResources().getString(R.string.black_swan);
                    else { title = prefs.getString("custom_appname", ""); text = prefs.getString("custom_appname", ""); title = text ;}

					builder = new Builder(this);
					builder.setContentTitle(title);
					builder.setContentText(text);
					builder.setTicker(text);
					builder.setSmallIcon(R.drawable.ic_launcher_swan);
					builder.setWhen(0);
					builder.setOngoing(true);
					builder.setContentIntent(pin);
					notification = builder.build();
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                // The child notification is posted under the same id 1, so switching modes
                // replaces the notification in place.
                if (notification != null) startForeground(1, notification);
            }
        }catch (Exception e) {e.printStackTrace();}

        // START_STICKY is returned even after a failure in the try block, which is only printed.
        return START_STICKY;
    }

}
