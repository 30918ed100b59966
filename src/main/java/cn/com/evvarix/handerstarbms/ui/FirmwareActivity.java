/*
 * Screen that only inflates the firmware layout and sets its toolbar as the action bar; everything
 * else it shows comes from that layout and BaseActivity.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.util.BaseActivity;

public class FirmwareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
