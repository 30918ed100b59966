package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertNotNull;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        NewMainActivity a = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.pager));
    }
}
