package cn.com.evvarix.handerstarbms.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.com.evvarix.handerstarbms.ui.newfragment.ChartFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewHomeFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewMainActivity;
import cn.com.evvarix.handerstarbms.ui.newfragment.ProtectRecordsFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.SettingsPageFragment;

/**
 * Pager over four fixed pages. The fragments are created once in the constructor, and the same
 * instances are returned on every getItem call.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private final int PAGER_COUNT = 4;
    private NewHomeFragment myFragment1 = null;
    private ChartFragment myFragment2 = null;
    private ProtectRecordsFragment myFragment3 = null;
    private SettingsPageFragment myFragment4 = null;

    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        myFragment1 = new NewHomeFragment();
        myFragment2 = new ChartFragment();
        myFragment3 = new ProtectRecordsFragment();
        myFragment4 = new SettingsPageFragment();
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to the four fragments in order. Any other position returns null,
        // and getCount keeps the pager below 4.
        switch (position){
            case NewMainActivity.PAGE_ONE:
                return myFragment1;
            case NewMainActivity.PAGE_TWO:
                return myFragment2;
            case NewMainActivity.PAGE_THREE:
                return myFragment3;
            case NewMainActivity.PAGE_FOUR:
                return myFragment4;
        }
        return null;
    }
}
