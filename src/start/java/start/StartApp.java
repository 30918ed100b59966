/*
 * The start command (README): runs the app in Robolectric as Android would, the Application and
 * then the launcher activity, and prints the text each of the four pages shows and writes a PNG of
 * each under target/start/. With -Dregisters=<file> a stand-in battery with that register map is
 * connected first the way a user connects one, and several poll rounds pass.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;

import cn.com.evvarix.handerstarbms.R;
import standin.StandInBattery;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class StartApp {

    private static final int[] TABS = {R.id.rb_channel, R.id.rb_message, R.id.rb_better, R.id.rb_setting};

    @Test
    public void start() throws Exception {
        // Robolectric reports every broadcast it delivers on stderr: keep the pages readable.
        System.setErr(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        Rig.serveBle();
        Activity main = Rig.launch().get();
        String registers = System.getProperty("registers", "");
        if (!registers.isEmpty()) {
            StandInBattery battery = new StandInBattery("CBT-BMS", "AA:BB:CC:DD:EE:01",
                    StandInBattery.readRegisters(new FileReader(registers)));
            Rig.connect(main, battery);
            Rig.idle(12000);
        }
        File out = new File("target/start");
        out.mkdirs();
        ViewPager pager = main.findViewById(R.id.pager);
        for (int page = 0; page < TABS.length; page++) {
            main.findViewById(TABS[page]).performClick();
            Rig.idle(200);
            Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            StringBuilder text = new StringBuilder();
            collect(fragment.getView(), text);
            System.out.println("== page " + (page + 1) + " (" + fragment.getClass().getSimpleName() + ")");
            System.out.println(text.toString().trim());
            View screen = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(out, "page" + (page + 1) + ".png");
            try (OutputStream file = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            System.out.println("(picture: " + png.getPath() + ")");
        }
        shadowOf(main.getMainLooper()).idle();
    }

    private static void collect(View view, StringBuilder text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(view instanceof android.widget.Button ? " [button]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
