/*
 * Robolectric tests of how the app starts and how its screens live and close. They cover the
 * NewMainActivity launcher, its ViewPager of four fragments with radio-button tabs and indicators,
 * every activity declared in the manifest, and what stays registered once screens close. Each test
 * first serves BLE through Rig, then launches or builds activities. TABS, PAGES and INDICATORS are
 * parallel arrays indexed by page, and assertIndicatorUnder checks all indicators against one page
 * index. The receiver test destroys its screens before it clears the broadcast log and lets time
 * pass, so only what runs after closing is counted.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import cn.com.evvarix.handerstarbms.ui.newfragment.ChartFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewHomeFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;
import cn.com.evvarix.handerstarbms.ui.newfragment.ProtectRecordsFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.SettingsActivity;
import cn.com.evvarix.handerstarbms.ui.newfragment.SettingsPageFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import start.Rig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Indexed by page number: TABS[i] is the radio button for pager item i, and PAGES[i] is the
     * fragment class expected at that item.
     */
    private static final int[] TABS = {R.id.rb_channel, R.id.rb_message, R.id.rb_better, R.id.rb_setting};
    private static final Class<?>[] PAGES = {NewHomeFragment.class, ChartFragment.class,
            ProtectRecordsFragment.class, SettingsPageFragment.class};
    // The tab indicators under rb_channel, rb_message and rb_setting; rb_better has none.
    private static final int[] INDICATORS = {R.id.vi_index_bg_1, R.id.vi_index_bg_2, 0, R.id.vi_index_bg_3};

    /** Only the shown page's tab is underlined. */
    private static void assertIndicatorUnder(Activity main, int page) {
        // Index 2 holds 0 and is skipped, so three indicators are checked; each must be visible
        // exactly when its index equals the page.
        for (int tab = 0; tab < INDICATORS.length; tab++) {
            if (INDICATORS[tab] != 0) {
                assertEquals("indicator " + tab + " on page " + page, tab == page,
                        main.findViewById(INDICATORS[tab]).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void launcherShowsEachPageFromItsTab() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        assertTrue(main instanceof NewMainActivity);
        ViewPager pager = main.findViewById(R.id.pager);
        for (int page = 0; page < TABS.length; page++) {
            main.findViewById(TABS[page]).performClick();
            // Rig.idle(0) is called before the pager is read, so the click has taken effect.
            Rig.idle(0);
            assertEquals(page, pager.getCurrentItem());
            // The adapter's instantiateItem supplies the fragment at this position; its view must
            // actually be shown, not merely created.
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            assertEquals(PAGES[page], shown.getClass());
            assertTrue(shown.getView().isShown());
            assertIndicatorUnder(main, page);
        }
    }

    @Test
    public void swipingToAPageChecksItsTab() throws Exception {
        Rig.serveBle();
        Activity main = Rig.launch().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Pages are visited out of order, so no tab check can pass merely because the previous
        // step left that tab checked.
        for (int page : new int[]{2, 3, 1, 0}) {
            pager.setCurrentItem(page);
            ((NewMainActivity) main).onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
            Rig.idle(0);
            assertTrue(((RadioButton) main.findViewById(TABS[page])).isChecked());
            assertEquals(page, pager.getCurrentItem());
            assertIndicatorUnder(main, page);
        }
    }

    @Test
    public void everyDeclaredActivityShowsItsLayout() throws Exception {
        Rig.serveBle();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // The manifest must declare exactly 11 activities, so adding or removing one fails here
        // until this count changes.
        assertEquals(11, activities.length);
        for (ActivityInfo info : activities) {
            if (info.name.equals(NewMainActivity.class.getName())) {
                continue; // the launcher is started above
            }
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), info.name);
            // The home pages hand the alarm details their alarm values.
            intent.putStringArrayListExtra("alarmRealtimeDataList", new ArrayList<>(Collections.nCopies(37, "0")));
            // setup() takes each activity through create, start and resume with this intent.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            // One second of main-looper time lets delayed work posted during the start run before
            // the layout is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ViewGroup content = screen.get().findViewById(android.R.id.content);
            // The content frame must hold a visible child; an activity that sets no layout, or
            // hides it, fails with its class name as the message.
            assertTrue(info.name, content.getChildCount() > 0 && content.getChildAt(0).isShown());
            // Each screen is destroyed before the next one is built.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void closedScreensLeaveNoReceiverAndNoPoller() throws Exception {
        Rig.serveBle();
        ActivityController<Activity> main = Rig.launch();
        // SettingsActivity is started as well, so its receivers are checked along with the
        // launcher's.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Every receiver registered at this point must carry the RECEIVER_NOT_EXPORTED flag.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertTrue(receiver.getBroadcastReceiver() + " is not exported", (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
        settings.pause().stop().destroy();
        main.pause().stop().destroy();
        NewMainActivity.isConnected = true;                 // the main poller sends only then
        // The broadcast log is cleared first, so only broadcasts sent during the next four seconds
        // are counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Rig.idle(4000);
        List<String> left = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers whose class lies in the newfragment package are counted; receivers of
            // other packages are ignored.
            if (receiver.getBroadcastReceiver().getClass().getName().contains(".newfragment.")) {
                left.add(receiver.getBroadcastReceiver().getClass().getSimpleName());
            }
        }
        assertEquals(Collections.emptyList(), left);
        // With isConnected set, any poller still running would send a broadcast, so the log must
        // stay empty.
        assertEquals(Collections.emptyList(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }
}
