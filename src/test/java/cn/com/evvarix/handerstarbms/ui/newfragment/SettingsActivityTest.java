package cn.com.evvarix.handerstarbms.ui.newfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.time.Duration;

import cn.com.evvarix.handerstarbms.R;
import standin.StandInBattery;
import start.Rig;

/**
 * The battery settings screen. Nothing in the app starts it, so it is started here with
 * the intent the app would use, over a connected stand-in battery.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private StandInBattery battery;
    private SettingsActivity screen;

    @Before
    public void openOverConnectedBattery() throws Exception {
        Rig.serveBle();
        battery = new StandInBattery("CBT-48V", "C0:FF:EE:00:00:10",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
        NewMainActivity main = (NewMainActivity) Rig.launch().get();
        Rig.connect(main, battery);
        screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(main, SettingsActivity.class)).setup().get();
    }

    @Test
    public void loadsThenWritesTheSleepSwitchAndTheDayCount() {
        assertTrue(screen.loadProgressDialog.isShowing());
        pass(3500); // the status block is in, the sleep block not yet
        assertTrue(screen.loadProgressDialog.isShowing());
        pass(3000);
        assertFalse(screen.loadProgressDialog.isShowing());
        assertEquals("10 Days", text(R.id.tv_time));
        assertEquals("ON", text(R.id.status));

        screen.findViewById(R.id.cb_times).performClick();
        confirm();
        assertEquals(10, (int) battery.registers().get(0x1103)); // sleep function off
        assertEquals(screen.getString(R.string.Parameter_setting_succeeded), latestTitle());
        assertEquals("OFF", text(R.id.status));
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_times)).isChecked());

        pickDays(R.id.tv_3);
        assertEquals("30 Days", text(R.id.tv_time));
        screen.findViewById(R.id.tv_sync).performClick();
        confirm();
        assertEquals(30 * 24 * 60, (int) battery.registers().get(0x2311));
        assertEquals(screen.getString(R.string.Parameter_setting_succeeded), latestTitle());
    }

    @Test
    public void editedDaysAreWrittenInMinutesAndARefusedWriteShowsTheFailure() {
        pass(6500);
        pickDays(R.id.tv_1);
        editDays("");
        assertEquals("an empty entry keeps the count", "7 Days", text(R.id.tv_time));
        editDays("12");
        assertEquals("12 Days", text(R.id.tv_time));
        int before = battery.received().size();
        screen.findViewById(R.id.tv_sync).performClick();
        confirm();
        // 12 days = 17280 min = 0x4380; the other seven words go back as read; CRC low byte first.
        assertTrue(battery.received().subList(before, battery.received().size())
                .contains("011023100008100c1c43800a8c00050005000500f0000043a8"));
        assertEquals(17280, (int) battery.registers().get(0x2311));

        battery.registers().remove(0x2317);
        screen.findViewById(R.id.tv_sync).performClick();
        confirm();
        assertEquals(17280, (int) battery.registers().get(0x2311));
        assertEquals(screen.getString(R.string.Parameter_setting_failed), latestTitle());
        editDays("60");
        assertEquals("the minute word holds 45 days at most", "45 Days", text(R.id.tv_time));
    }

    /** Taps one choice of the drop-down the day count opens. */
    private void pickDays(int choice) {
        screen.findViewById(R.id.tv_time).performClick();
        screen.popupwindow.getContentView().findViewById(choice).performClick();
    }

    /** Edit... in the drop-down, then the entry in MyDialog and its yes button. */
    private void editDays(String entry) {
        pickDays(R.id.tv_4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.my_dialog_message)).setText(entry);
        dialog.findViewById(R.id.my_dialog_yes).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Confirms the question the screen asks right after a poll query of the main screen (a frame
     * over 20 bytes goes out in pieces 100 ms apart, and a query written between them garbles it
     * on the link), and lets the battery answer.
     */
    private void confirm() {
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        int before = battery.received().size();
        for (int waited = 0; waited < 2000 && battery.received().size() == before; waited += 10) {
            pass(10);
        }
        ShadowAlertDialog.reset();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(500);
    }

    private static String latestTitle() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown == null ? "(no dialog)" : String.valueOf(shadowOf(shown).getTitle());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
