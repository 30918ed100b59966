/*
 * Screen that only inflates the sync-settings layout and sets its toolbar as the action bar;
 * everything else it shows comes from that layout and BaseActivity.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.util.BaseActivity;

public class SyncSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_setting);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
