/*
 * Runs the app in Robolectric as Android would, for the start command and the tests: grants what
 * a user grants, lets bindService reach a real BleService, launches the launcher activity from its
 * launcher intent, and drives the battery's connection the way a user does.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;
import standin.StandInBattery;

public final class Rig {

    public static final String[] USER_GRANTS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private Rig() {
    }

    /** The app's statics outlive one test in Robolectric's class loader: start each run clean. */
    public static void resetStatics() {
        NewMainActivity.isConnected = false;
        NewMainActivity.isSyncConfig = false;
        NewMainActivity.isNeedForClearProtectRecord = false;
        myApplication.isBleConnect = false;
        myApplication.bleConnectName = "";
        myApplication.SOC = 0;
        myApplication.chgORdsg = 0;
    }

    /** Grants the user's permissions and serves a created BleService to bindService. */
    public static BleService serveBle() {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(USER_GRANTS);
        // Robolectric's MediaPlayer plays nothing; it must be told how long a sound lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        BleService service = Robolectric.buildService(BleService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, BleService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), binder);
        return service;
    }

    /** Starts the activity the launcher intent names, as the launcher does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return controller;
    }

    /** Lets time pass: BleService's timers run on threads of their own, the rest on the main looper. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (millis > 0) {
                sleep(50);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return controller;
    }

    /**
     * What a user does: taps the Bluetooth icon, waits for the battery in the device list, taps
     * its row, and waits for the link. Returns the device list screen.
     */
    public static Activity connect(Activity main, StandInBattery battery) throws ClassNotFoundException {
        return connect(main, R.id.ble_icon_img, battery);
    }

    /** The same from the button that opens the device list on another screen. */
    public static Activity connect(Activity main, int button, StandInBattery battery) throws ClassNotFoundException {
        main.findViewById(button).performClick();
        idle(0);
        Activity list = follow(main).get();
        long end = System.currentTimeMillis() + 5000;
        while (battery.advertise() == 0 && System.currentTimeMillis() < end) {
            idle(100);
        }
        idle(0);
        layOut(list.findViewById(R.id.recycleDevicelist)).getChildAt(0).performClick();
        idle(1300);
        // On a busy machine the service's 1 s connect timer may fire late: the list closes on CONNECTED.
        end = System.currentTimeMillis() + 5000;
        while (!list.isFinishing() && System.currentTimeMillis() < end) {
            idle(100);
        }
        return list;
    }

    /** A layout pass, as a shown screen gets one: a RecyclerView has no rows before it. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
