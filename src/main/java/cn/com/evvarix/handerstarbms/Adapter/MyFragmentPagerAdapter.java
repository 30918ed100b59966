package cn.com.evvarix.handerstarbms.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.com.evvarix.handerstarbms.ui.newfragment.ChartFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.NewHomeFragment;
import cn.com.evvarix.handerstarbms.ui.newfragment.ProtectRecordsFragment;

/**
 * Pager over three fixed pages. The fragments are created once in the constructor, and the same
 * instances are returned on every getItem call.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private final int PAGER_COUNT = 3;
    private NewHomeFragment myFragment1 = null;
    private ChartFragment myFragment2 = null;
    private ProtectRecordsFragment myFragment3 = null;

    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        myFragment1 = new NewHomeFragment();
        myFragment2 = new ChartFragment();
        myFragment3 = new ProtectRecordsFragment();
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 map to the three fragments in order. Any other position returns null,
        // and getCount keeps the pager below 3.
        switch (position){
            case 0:
                return myFragment1;
            case 1:
                return myFragment2;
            case 2:
                return myFragment3;
        }
        return null;
    }
}
