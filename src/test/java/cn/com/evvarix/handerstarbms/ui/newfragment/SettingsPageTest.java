package cn.com.evvarix.handerstarbms.ui.newfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.WriteConfigActivity;
import start.Rig;
import standin.StandInBattery;

/** The settings page (SettingsPageFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Test
    public void settingsPageShowsTheBatteryAndOpensItsLinks() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        Rig.connect(main, new StandInBattery("CBT-SET", "AA:BB:CC:DD:EE:07",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt"))));
        Rig.idle(14000);                                    // a full poll cycle, 7 x 1.5 s, with room
        main.findViewById(R.id.rb_setting).performClick();
        Rig.idle(0);
        // Draining the started-activity queue here means the later null checks and
        // getNextStartedActivity calls see only what the settings page itself starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the launch and the connection opened
        }
        assertEquals("English", text(main, R.id.language_text));
        assertEquals("48V100Ah", text(main, R.id.battery_version));

        // No installed activity handles the link yet, so the click must show the toast and start
        // nothing.
        main.findViewById(R.id.web_url).performClick();
        assertEquals("链接错误或无浏览器", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Registering a browser with a VIEW filter for the https scheme makes the link resolve, so
        // the same click now starts an activity.
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        main.findViewById(R.id.web_url).performClick();
        // The page wraps the view intent in a chooser, so the action and URL are read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.company.example/kontak", view.getDataString());

        // Nine taps start nothing; only the tenth tap opens WriteConfigActivity.
        for (int tap = 1; tap <= 9; tap++) {
            main.findViewById(R.id.logo_icon_img).performClick();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.logo_icon_img).performClick();
        assertEquals(WriteConfigActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void capacityKeepsItsFraction() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        // A raw 1050 must show as 10.5 in the label, so the capacity keeps its tenth instead of
        // being cut to 10.
        HomePageTest.send(HomePageTest.reply(25, 18, 1050)); // factory capacity 10.5 Ah
        assertEquals("0V10.5Ah", text(main, R.id.battery_version));
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
