/*
 * Hosts four pages in a ViewPager with a RadioGroup tab bar, binds BleService through a Messenger,
 * and polls the connected device. onCreate builds the views, asks for Bluetooth to be switched on,
 * and starts a runnable that every 1.5 s broadcasts one of seven fixed command strings as a WRITE
 * on "com.handerstarBMS.BLE". onStart binds the service, and IncomingHandler turns its replies
 * into toasts and into the static isConnected flag that gates the poller. Tab checks and page
 * swipes each update the other, and the title icons open the device list, the protection screen
 * and, after ten logo taps, the config writer.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cn.com.evvarix.handerstarbms.Adapter.MyFragmentPagerAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.ProtectActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.WriteConfigActivity;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.util.BaseActivity;
import cn.com.evvarix.handerstarbms.util.DisplayUtil;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewMainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Page indexes in tab order: rb_channel, rb_message, rb_better, rb_setting.
     */
    public final static int PAGE_ONE = 0;
    public final static int PAGE_TWO = 1;
    public final static int PAGE_THREE = 2;
    public final static int PAGE_FOUR = 3;

    /**
     * Static and shared. Here it is set by the service's CONNECTED state and cleared by
     * MSG_DEVICE_DISCONNECTED; the pages' connection receivers set and clear it too. The poller
     * sends only while it is true.
     */
    public static boolean isConnected = false;
    private RadioGroup rg_tab_bar;
    private FragmentTransaction tran;
    private FragmentManager manager;
    private NewHomeFragment home;
    private ChartFragment chart;
    private ProtectRecordsFragment record;
    private SettingsPageFragment settings;
    private MyFragmentPagerAdapter adapter;
    private ViewPager vPager;
    private RadioButton rb_change1;
    private RadioButton rb_message;
    private RadioButton rb_better;
    private RadioButton rb_setting;
    private TextView tv_title_name;
    private ImageView ble_icon_img;
    private View vi_index_bg_1, vi_index_bg_2, vi_index_bg_3;
    private Intent mServiceIntent;           //蓝牙服务
    private List<String> mPermissionList = new ArrayList<String>();

    /**
     * Request code passed along with the enable-Bluetooth request.
     */
    private final int ENABLE_BT = 1;
    /**
     * Last state reported by the service; only stateChanged writes it.
     */
    private BleService.State mState = BleService.State.UNKNOWN;
    /**
     * Static so another screen can set it. The poller reads it and clears it on the next tick that
     * is not paused.
     */
    public static boolean isNeedForClearProtectRecord;
    /**
     * Raised once per unpaused poll tick, whether or not a command is actually broadcast.
     */
    public int sendCount;
    public int receieveCount;
    private Handler mHandler;
    private Runnable r;
    /**
     * Static pause switch. While it is true each tick sends nothing and leaves queryOrder where it
     * is, but the runnable keeps rescheduling itself.
     */
    public static boolean isSyncConfig;
    //查询报文序号
    private int queryOrder = 0;
    private Messenger mService = null;
    /**
     * On connect, MSG_REGISTER is sent with replyTo set to mMessenger so the service can post back
     * into IncomingHandler. Any failure leaves mService null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //当服务连接之后，得到回调函数，提供一个消息信使来发送消息
            mService = new Messenger(service);
            try {
                //得到消息和信使，注册来自服务器的消息
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    // send throws RemoteException if the service has died, and the catch below
                    // then drops the Messenger.
                    mService.send(msg);
                } else {
                    mService = null;
                }
            } catch (Exception e) {
                mService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away. If the service is restarted,
            // onServiceConnected runs again and sends MSG_REGISTER anew.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        DisplayUtil.setDefaultDisplay(this);
        initView();

        initBle();
        // The poller starts last, and its first tick comes 1.5 s after onCreate.
        initSendMessage();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            // Any system font scale other than 1 is overwritten with 1 in this Resources
            // configuration, so text keeps its layout size whatever the device font setting is.
            if (res.getConfiguration().fontScale != 1) {
                Configuration newConfiguration = res.getConfiguration();
                newConfiguration.fontScale = 1;
                res.updateConfiguration(newConfiguration, res.getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * 轮询发送命令
     */
    private void initSendMessage() {
        // Created on the main thread in onCreate, so both the poll runnable and the delayed clear
        // run there.
        mHandler = new Handler();
        r = new Runnable() {
            @Override
            public void run() {
                if (isSyncConfig == false) {//读取配置的过程中不要发送其他的命令
                    //发送查询包
                    String message;
                    // Cases 0 to 5 pick six different strings, and case 6 repeats case 0. One
                    // seven-tick cycle of 10.5 s therefore runs 0,1,2,3,4,5,0, and the first
                    // string goes out on two consecutive ticks, 1.5 s apart, at the wrap.
                    switch (queryOrder) {
                        case 0:
                            message = "0103d0000026fcd0";
                            break;
                        case 1:
                            message = "0103d02600195d0b";
                            break;
                        case 2:
                            message = "0103d115000c6d37";
                            break;
                        case 3:
                            message = "0103d1000015bd39";
                            break;
                        case 4:
                            message = "0103231c00048e4b";
                            break;
                        case 5:
                            message = "0103d2000001bd72";
                            break;
                        case 6:
                            message = "0103d0000026fcd0";
                            break;
                        default:
                            message = "0103d0000026fcd0";
                            break;
                    }
                    NewMainActivity.this.sendCount++;
                    // When not connected the tick is still counted and queryOrder still advances,
                    // so the cycle moves on without sending anything.
                    if (isConnected) {
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", message);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                    // Set when ProtectActivity asks to clear: the clear command follows the query.
                    if (isNeedForClearProtectRecord) {
                        isNeedForClearProtectRecord = false;
                        // The flag is cleared whether or not isConnected is true. The clear write
                        // is broadcast 500 ms later, halfway to the next tick, without the
                        // connection being checked again.
                        final Intent clear = new Intent("com.handerstarBMS.BLE");
                        clear.putExtra("TYPE", "WRITE");
                        clear.putExtra("DATA", "0106100100011d0a");
                        clear.setPackage(getPackageName());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcast(clear);
                            }
                        }, 500);
                    }
                    // Example: at 6 the increment gives 7, which is reset to 0, so the index never
                    // leaves 0 to 6.
                    queryOrder++;
                    if (queryOrder > 6) {
                        queryOrder = 0;
                    }

                }
                // Rescheduled on every tick, paused or not, so polling continues until onDestroy
                // removes r.
                mHandler.postDelayed(this, 1500);
            }
        };
        mHandler.postDelayed(r, 1500);

    }

    @Override
    protected void onStart() {
        super.onStart();
        myApplication.POSI = 2;
        // Binds on every start, and BIND_AUTO_CREATE creates the service if it is not running. The
        // result arrives in mConnection.
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void initBle() {
        mServiceIntent = new Intent(this, BleService.class);
        enableBluetooth();
    }

    private void enableBluetooth() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Without BLUETOOTH_CONNECT granted, the method returns with no prompt and no permission
        // request, and Bluetooth is left as it is.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivityForResult(enableIntent, ENABLE_BT);
    }

    /**
     * title栏切换fragment页面
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Tab to page mapping: rb_channel goes to 0, rb_message to 1, rb_better to 2 and
        // rb_setting to 3. rb_better has no indicator view and hides all three; the others leave
        // exactly one of the three visible.
        switch (checkedId) {
            // rb_better leaves title_layout as it is, while the other three tabs make it visible.
            case R.id.rb_better:
                vPager.setCurrentItem(PAGE_THREE);
                vi_index_bg_1.setVisibility(View.INVISIBLE);
                vi_index_bg_2.setVisibility(View.INVISIBLE);
                vi_index_bg_3.setVisibility(View.INVISIBLE);
                break;
            case R.id.rb_channel://当前
                findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                vPager.setCurrentItem(PAGE_ONE);
                vi_index_bg_1.setVisibility(View.VISIBLE);
                vi_index_bg_2.setVisibility(View.INVISIBLE);
                vi_index_bg_3.setVisibility(View.INVISIBLE);
                break;
            case R.id.rb_message://电芯电量
                findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                vPager.setCurrentItem(PAGE_TWO);
                vi_index_bg_1.setVisibility(View.INVISIBLE);
                vi_index_bg_2.setVisibility(View.VISIBLE);
                vi_index_bg_3.setVisibility(View.INVISIBLE);
                break;
            case R.id.rb_setting:
                findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                vPager.setCurrentItem(PAGE_FOUR);
                vi_index_bg_1.setVisibility(View.INVISIBLE);
                vi_index_bg_2.setVisibility(View.INVISIBLE);
                vi_index_bg_3.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll tick; without this the runnable would keep rescheduling after
        // the activity is gone.
        mHandler.removeCallbacks(r);
        if (mConnection != null) {
            // mConnection is assigned when the activity is constructed, so the binding made in
            // onStart is released here.
            unbindService(mConnection);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // At SETTLING, getCurrentItem already holds the page being settled on. Checking its radio
        // button fires onCheckedChanged, which sets that same page again, so the two listeners do
        // not keep calling each other.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            //切换之前的状态
            switch (vPager.getCurrentItem()) {
                case PAGE_ONE:
                    findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                    rb_change1.setChecked(true);
                    // Only the branch for page one shows ble_icon_img, and no branch here hides
                    // it.
                    ble_icon_img.setVisibility(View.VISIBLE);
                    vi_index_bg_1.setVisibility(View.VISIBLE);
                    vi_index_bg_2.setVisibility(View.INVISIBLE);
                    vi_index_bg_3.setVisibility(View.INVISIBLE);
                    break;
                case PAGE_TWO:
                    findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                    rb_message.setChecked(true);
                    vi_index_bg_1.setVisibility(View.INVISIBLE);
                    vi_index_bg_2.setVisibility(View.VISIBLE);
                    vi_index_bg_3.setVisibility(View.INVISIBLE);
                    break;
                case PAGE_THREE:
                    rb_better.setChecked(true);
                    vi_index_bg_1.setVisibility(View.INVISIBLE);
                    vi_index_bg_2.setVisibility(View.INVISIBLE);
                    vi_index_bg_3.setVisibility(View.INVISIBLE);
                    break;
                case PAGE_FOUR:
                    findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
                    rb_setting.setChecked(true);
                    vi_index_bg_1.setVisibility(View.INVISIBLE);
                    vi_index_bg_2.setVisibility(View.INVISIBLE);
                    vi_index_bg_3.setVisibility(View.VISIBLE);
                default:
                    break;
            }
        }
    }

    /**
     * Only CONNECTED changes shared state: it sets isConnected and stores "connected" under
     * BluetoothStatus. The other states just log, so in this class isConnected is cleared only by
     * MSG_DEVICE_DISCONNECTED.
     */
    private void stateChanged(BleService.State newState) {
        mState = newState;
        switch (mState) {
            case IDLE:
                Log.e("bluetooth", "MainActivity--------IDLE");
                System.out.print("MainActivity--------IDLE");
                break;
            case BLUETOOTH_OFF:
                Log.e("bluetooth", "MainActivity--------BLUETOOTH_OFF");
                System.out.print("MainActivity--------BLUETOOTH_OFF");
                break;
            case SCANNING:
                Log.e("bluetooth", "MainActivity--------SCANNING");
                System.out.print("MainActivity--------SCANNING");
                break;
            case CONNECTED:
                Log.e("bluetooth", "MainActivity--------CONNECTED");
                System.out.print("MainActivity--------IDLE");
                isConnected = true;
                PrefUtils.putString("BluetoothStatus", "connected", this);
                break;

            default:
                break;
        }
    }

    /**
     * Static, with a WeakReference, so queued service messages do not keep a finished activity
     * alive; once the activity is collected, its messages are dropped.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<NewMainActivity> mActivity;

        public IncomingHandler(NewMainActivity activity) {
            mActivity = new WeakReference<NewMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewMainActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case BleService.MSG_DEVICE_FOUND:
                        Log.e("bluetooth", "更新设备列表界面");
                        msg.getData();
                        break;
                    case BleService.MSG_STATE_CHANGED://连接状态改变
                        // arg1 carries the ordinal of a BleService.State value.
                        activity.stateChanged(BleService.State.values()[msg.arg1]);
                        break;
                    case BleService.MSG_DEVICE_DISCONNECTED://设备断开
                        Toast.makeText(activity, activity.getString(R.string.devicedisconnect), Toast.LENGTH_LONG).show();
                        // Clearing the static flag stops the poller from sending from its next
                        // tick on. The preference write mirrors the connected value stored by
                        // stateChanged.
                        isConnected = false;
                        PrefUtils.putString("BluetoothStatus", "disconnected", activity);
                        break;
                    case BleService.MSG_LOCK_CONNECTFAIL:
                        Toast.makeText(activity, "连接设备失败", Toast.LENGTH_LONG).show();
                        break;
                    case BleService.MSG_LOCK_STARTCONNECT:
                        Toast.makeText(activity, "开始连接", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Built together with the activity, before onCreate and before any binding, so
     * onServiceConnected has a replyTo Messenger to hand over.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private void initView() {
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        rg_tab_bar = findViewById(R.id.rg_tab_bar);
        rb_change1 = findViewById(R.id.rb_channel);
        rb_message = findViewById(R.id.rb_message);
        rb_better = findViewById(R.id.rb_better);
        rb_setting = findViewById(R.id.rb_setting);
        rg_tab_bar.setOnCheckedChangeListener(this);
//标题
        tv_title_name = findViewById(R.id.tv_title_name);
        ble_icon_img = findViewById(R.id.ble_icon_img);
        vi_index_bg_1 = findViewById(R.id.vi_index_bg_1);
        vi_index_bg_2 = findViewById(R.id.vi_index_bg_2);
        vi_index_bg_3 = findViewById(R.id.vi_index_bg_3);

//设置viewpager
        vPager = (ViewPager) findViewById(R.id.pager);
        vPager.setAdapter(adapter);
        // With four pages, a limit of 3 keeps every page fragment created while the user moves
        // between tabs.
        vPager.setOffscreenPageLimit(3);//预加载

        vPager.setCurrentItem(PAGE_ONE);//初始化显示第一个页面
        vPager.addOnPageChangeListener(this);
        // Checking the first tab fires onCheckedChanged, which shows the title bar and the first
        // indicator.
        rb_change1.setChecked(true);

// ble_icon_img,蓝牙图标点击事件，连接蓝牙
        findViewById(R.id.ble_icon_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DISCONNECT is sent before the device list opens, even when nothing is connected.
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                Intent intent2 = new Intent(NewMainActivity.this, DeviceListActivity.class);
                startActivity(intent2);
            }
        });

        findViewById(R.id.min_logo_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: the tenth tap takes count from 9 to 10, which passes the test, resets
                // it to 0 and opens WriteConfigActivity. Taps are not timed, so they may be spread
                // out.
                count++;
                if (count > 9) {
                    count = 0;
                    Intent intent = new Intent(NewMainActivity.this, WriteConfigActivity.class);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.protection_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewMainActivity.this, ProtectActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Logo tap counter for the min_logo_img listener; it lasts only as long as this activity
     * instance.
     */
    public int count = 0;

}
