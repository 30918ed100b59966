package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;
import standin.StandInBattery;
import start.Rig;

/** The configuration screen behind ten taps on the title logo, against the stand-in battery. */
@RunWith(RobolectricTestRunner.class)
public class WriteConfigTest {

    /** The eight blocks the screen reads, in its order. */
    private static final List<String> READS = Arrays.asList("0103231c00048e4b", "0103d115000c6d37",
            "010323180004cf8a", "0103210000418fc6", "0103232000184f8e", "0103231000084e4d",
            "0103230000084f88", "010323080008ce4a");
    /** The main poller's queries. */
    private static final List<String> POLLS = Arrays.asList("0103d0000026fcd0", "0103d02600195d0b",
            "0103d115000c6d37", "0103d1000015bd39", "0103231c00048e4b", "0103d2000001bd72");
    /** First field of the 13 protection pages (groups 5..17) with the default registers. */
    private static final String[] PROTECTION_FIRST = {"3600", "2800", "57.60", "44.80", "105.0", "110.0",
            "50.0", "2.0", "55.0", "-10.0", "80.0", "300", "15"};

    /**
     * Created anew for each test; its received list keeps growing, so tests note its size first
     * and look only at later frames.
     */
    private StandInBattery battery;
    private NewMainActivity main;

    @Before
    public void connectBattery() throws Exception {
        // The US locale makes decimals format with a dot, so shown values match strings such as
        // "57.60" and "-20.0".
        Locale.setDefault(Locale.US);
        Rig.serveBle();
        battery = new StandInBattery("CBT-48V", "C0:FF:EE:00:00:09",
                StandInBattery.readRegisters(new FileReader("stubs/battery/registers.txt")));
        // The cast holds because the logo that open taps lives on this newer main screen.
        main = (NewMainActivity) Rig.launch().get();
        Rig.connect(main, battery);
    }

    @Test
    public void readsWhileThePollerWaitsShowsWritesAndRefreshes() throws Exception {
        // Marks where the frames caused by opening the screen begin.
        int before = battery.received().size();
        WriteConfigActivity screen = open().get();
        // After the one second that open waits, the first read has started and the flag is already
        // set.
        assertTrue(NewMainActivity.isSyncConfig);
        // Looks for a registered receiver whose class is nested in WriteConfigActivity and whose
        // flags include RECEIVER_NOT_EXPORTED.
        assertTrue("its receiver is not exported", shadowOf(screen.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.broadcastReceiver.getClass().getEnclosingClass() == WriteConfigActivity.class
                        && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        pass(8000);
        List<String> sent = battery.received().subList(before, battery.received().size());
        // indexOfSubList needs all eight reads back to back and in order, with no poll query
        // between them.
        assertTrue(sent.toString(), Collections.indexOfSubList(sent, READS) >= 0);
        assertFalse("the poller runs again once the reads are in", NewMainActivity.isSyncConfig);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressbar).getVisibility());

        assertEquals("16", text(page(screen, 0, 2), R.id.valueTextfield1));
        assertEquals("100", text(page(screen, 0, 3), R.id.valueTextfield1));
        assertEquals("3100", text(page(screen, 1, 0), R.id.valueTextfield1));
        assertEquals("0.5", text(page(screen, 1, 0), R.id.valueTextfield5));
        assertEquals("-20.0", text(page(screen, 2, 0), R.id.valueTextfield2));
        assertEquals("45.0", text(page(screen, 3, 0), R.id.valueTextfield1));
        assertEquals("3400", text(page(screen, 4, 0), R.id.valueTextfield1));
        // Group 9 maps to PROTECTION_FIRST[4], which is "105.0".
        for (int group = 5; group <= 17; group++) {
            assertEquals("group " + group, PROTECTION_FIRST[group - 5], text(page(screen, group, 0), R.id.valueTextfield1));
        }
        assertEquals("300", text(page(screen, 18, 0), R.id.valueTextfield3));
        assertEquals("1234", text(page(screen, 18, 0), R.id.valueTextfield5));

        // Group 9's first field is stored in tenths, so 106.0 becomes 1060 at 0x2114.
        View overCurrent = page(screen, 9, 0);
        ((TextView) overCurrent.findViewById(R.id.valueTextfield1)).setText("106.0");
        overCurrent.findViewById(R.id.buttonSync).performClick();
        pass(500);
        assertEquals(1060, (int) battery.registers().get(0x2114));
        assertEquals(screen.getString(R.string.Parameter_setting_succeeded), latestDialogTitle());

        // 0x231c is where the first read block starts, so a refresh must show the new value.
        battery.registers().put(0x231c, 15);
        screen.findViewById(R.id.buttonRefresh).performClick();
        pass(9500);
        assertEquals("15", text(page(screen, 0, 2), R.id.valueTextfield1));
    }

    @Test
    public void aResumeMidReadStartsTheReadOverOnce() throws Exception {
        ActivityController<WriteConfigActivity> screen = open();
        pass(1500); // two of the eight blocks are in
        int before = battery.received().size();
        // The resume comes while the fourth block, 0x41 words from 0x2100, is still unsent.
        screen.pause().resume(); // e.g. the notification shade pulled down and up
        pass(10000);
        List<String> sent = battery.received().subList(before, battery.received().size());
        assertTrue(sent.toString(), Collections.indexOfSubList(sent, READS) >= 0);
        // A count of one shows that the restarted read does not also finish the old one.
        assertEquals(sent.toString(), 1, Collections.frequency(sent, READS.get(3)));
        assertEquals("16", text(page(screen.get(), 0, 2), R.id.valueTextfield1));
    }

    @Test
    public void syncButtonsWriteScaledValuesWithCrc() throws Exception {
        WriteConfigActivity screen = open().get();
        pass(8000);

        // Traced through the expected frame: 1.5 becomes 15 + 400 = 415 (019f), 0.0 becomes 400,
        // -5.5 becomes 345 (0159), 5.0 becomes 450 and 300 is sent as is.
        View lowTemperature = page(screen, 12, 0); // tenths of a degree plus 400, from 0x2123
        edit(lowTemperature, "1.5", "0.0", "-5.5", "5.0", "300");
        assertEquals("0110212300050a019f0190015901c2012c9264", sync(lowTemperature));
        assertEquals(345, (int) battery.registers().get(0x2125));

        View sleep = page(screen, 1, 0); // eight words from 0x2310, currents in tenths, word 8 kept
        edit(sleep, "3100", "20160", "2700", "5", "1.5", "0.5", "240");
        // The words are 3100 (0c1c), 20160 (4ec0), 2700, 5, 1.5 as 15, 0.5 as 5, 240 (00f0), then
        // the eighth word kept as 0.
        assertEquals("011023100008100c1c4ec00a8c0005000f000500f000001ba5", sync(sleep));
        assertEquals(20160, (int) battery.registers().get(0x2311));

        View capacity = page(screen, 0, 3); // Ah in tenths, inside the four words from 0x2318
        edit(capacity, "120");
        // The frame writes 1200 (04b0) for 120 Ah, then 128, 0 and 0, the other words as they were
        // read.
        assertEquals("0110231800040804b00080000000005d1f", sync(capacity));
        assertEquals(1200, (int) battery.registers().get(0x2318));
        assertEquals(128, (int) battery.registers().get(0x2319));

        View condensation = page(screen, 3, 0); // words 13..19 of the 24 from 0x2320
        edit(condensation, "46.0");
        sync(condensation);
        // 46.0 gives 46.0 × 10 + 400 = 860 at 0x2320 + 13 = 0x232d.
        assertEquals(860, (int) battery.registers().get(0x232d));
        sync(page(screen, 2, 0)); // heating sends the whole block again, the condensation words as sent
        assertEquals(860, (int) battery.registers().get(0x232d));
        assertEquals("46.0", text(page(screen, 3, 0), R.id.valueTextfield1));
    }

    @Test
    public void badInputToastsAndARefusedWriteShowsTheFailureDialog() throws Exception {
        WriteConfigActivity screen = open().get();
        pass(8000);
        int before = battery.received().size();
        View heating = page(screen, 2, 0);
        ((TextView) heating.findViewById(R.id.valueTextfield4)).setText("1o");
        heating.findViewById(R.id.buttonSync).performClick();
        pass(500);
        assertEquals(screen.getString(R.string.entererror), ShadowToast.getTextOfLatestToast());
        // A cleared decimal field, decimals in whole-number fields and a cleared single-value
        // field: the same toast.
        int toasts = ShadowToast.shownToastCount();
        ((TextView) heating.findViewById(R.id.valueTextfield4)).setText("");
        heating.findViewById(R.id.buttonSync).performClick();
        View cellOverVoltage = page(screen, 5, 0);
        ((TextView) cellOverVoltage.findViewById(R.id.valueTextfield1)).setText("3610.5");
        cellOverVoltage.findViewById(R.id.buttonSync).performClick();
        View balance = page(screen, 4, 0);
        ((TextView) balance.findViewById(R.id.valueTextfield1)).setText("3400.5");
        balance.findViewById(R.id.buttonSync).performClick();
        View strands = page(screen, 0, 2);
        ((TextView) strands.findViewById(R.id.valueTextfield1)).setText("");
        strands.findViewById(R.id.buttonSync).performClick();
        pass(500);
        assertEquals(toasts + 4, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.entererror), ShadowToast.getTextOfLatestToast());
        // No frame other than the poller's queries reached the battery for any of the five bad
        // inputs.
        assertEquals(Collections.emptyList(), writesSince(before));

        battery.registers().remove(0x2100);
        View overVoltage = page(screen, 5, 0);
        ((TextView) overVoltage.findViewById(R.id.valueTextfield1)).setText("3610");
        overVoltage.findViewById(R.id.buttonSync).performClick();
        pass(500);
        assertNull(battery.registers().get(0x2100));
        assertEquals(screen.getString(R.string.Parameter_setting_failed), latestDialogTitle());
    }

    @Test
    public void closingTheScreenMidReadLetsThePollerRunAgain() throws Exception {
        ActivityController<WriteConfigActivity> screen = open();
        pass(2000);
        // Three seconds after the taps the read is still under way, so the poller is still held
        // back.
        assertTrue(NewMainActivity.isSyncConfig);
        assertEquals("", text(page(screen.get(), 1, 0), R.id.valueTextfield1)); // its block is not read yet
        screen.get().findViewById(R.id.buttonExit).performClick();
        assertTrue(screen.get().isFinishing());
        // A click on exit only marks the activity as finishing; the controller runs the teardown
        // that clears the flag.
        screen.pause().stop().destroy();
        pass(100);
        assertFalse(NewMainActivity.isSyncConfig);
        int before = battery.received().size();
        pass(3000);
        List<String> sent = battery.received().subList(before, battery.received().size());
        assertFalse(sent.isEmpty());
        // Once the screen is gone, every frame sent comes from the poller's query list.
        assertTrue(sent.toString(), POLLS.containsAll(sent));
    }

    /** Ten taps on the title logo, as a user opens it; the first read goes out a second later. */
    private ActivityController<WriteConfigActivity> open() throws Exception {
        // One tap fewer than ten does not open the screen, as the test name relies on this count.
        for (int tap = 0; tap < 10; tap++) {
            main.findViewById(R.id.min_logo_img).performClick();
        }
        ActivityController<WriteConfigActivity> screen = Rig.follow(main);
        // Waits out the one-second delay before the first read.
        pass(1000);
        return screen;
    }

    /** Expands a group as a tap on it does, lays the list out and returns the child's page. */
    private static View page(WriteConfigActivity screen, int group, int child) {
        ExpandableListView list = screen.findViewById(R.id.recycleDevicelist);
        list.expandGroup(group);
        // The 60000-pixel height lets the list lay out every expanded row as a child view at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 60000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Child views are indexed from the first visible position, so the flat position is shifted
        // by it.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static final int[] FIELDS = {R.id.valueTextfield1, R.id.valueTextfield2, R.id.valueTextfield3,
            R.id.valueTextfield4, R.id.valueTextfield5, R.id.valueTextfield6, R.id.valueTextfield7};

    private static void edit(View page, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextView) page.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    /**
     * Taps the page's sync button right after a poll query, as a frame over 20 bytes goes out in
     * pieces 100 ms apart and a query written between them garbles it on the link; returns the
     * frame the battery got, once it has answered.
     */
    private String sync(View page) {
        int before = battery.received().size();
        // Waits in 10 ms steps, for up to 2000 ms, until a new frame arrives, so the click lands
        // just after a poll query.
        for (int waited = 0; waited < 2000 && battery.received().size() == before; waited += 10) {
            pass(10);
        }
        before = battery.received().size();
        // Clears earlier dialogs so the title checked below belongs to this write.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.buttonSync).performClick();
        pass(500);
        assertEquals(page.getContext().getString(R.string.Parameter_setting_succeeded), latestDialogTitle());
        List<String> writes = writesSince(before);
        // Exactly one frame other than the poll queries must have gone out for this sync.
        assertEquals(writes.toString(), 1, writes.size());
        return writes.get(0);
    }

    /** The frames the battery got since the given count, other than the main poller's queries. */
    private List<String> writesSince(int before) {
        List<String> writes = new ArrayList<>(battery.received().subList(before, battery.received().size()));
        // removeAll drops every copy of each poll query, however often it was sent.
        writes.removeAll(POLLS);
        return writes;
    }

    private static String latestDialogTitle() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A placeholder title makes a missing dialog show up in the assertion message instead of
        // throwing.
        return shown == null ? "(no dialog)" : String.valueOf(shadowOf(shown).getTitle());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Main-looper time: the battery answers on it and the screens poll on it. */
    private static void pass(long millis) {
        // Same as Steps.run, used here so this class needs no Steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
