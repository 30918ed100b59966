package cn.com.evvarix.handerstarbms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import start.Rig;
import standin.StandInBattery;

/** Steps the protection and alarm tests share. */
final class Steps {

    static final String READ_D026 = "0103d02600195d0b";
    static final String READ_D115 = "0103d115000c6d37";
    static final String READ_D100 = "0103d1000015bd39";

    private Steps() {
    }

    static Map<Integer, Integer> defaultRegisters() throws Exception {
        return StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt"));
    }

    /**
     * Once linked, the polls, the battery's answers and the screens all run on the main looper: this
     * lets its time pass, whatever the machine's speed.
     */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls until the battery has had every given request after its first `from` frames, and the answers are in. */
    static void awaitQueries(StandInBattery battery, int from, String... frames) {
        for (int waited = 0; waited < 15000
                && !battery.received().subList(from, battery.received().size()).containsAll(Arrays.asList(frames)); waited += 100) {
            run(100);
        }
        run(200);
    }

    /** Rig.connect for the older main screen: its home tab's Bluetooth button, then the battery's row. */
    static void connectOnOldMain(Activity main, StandInBattery battery) throws Exception {
        Rig.connect(main, R.id.buttonBluetooth, battery);
    }
}
