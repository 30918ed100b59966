/*
 * Hosts the bottom-navigation screens, applies a saved or system-derived language, asks the user
 * to turn Bluetooth on, requests storage and location permissions, and keeps a binding to
 * BleService for the life of the activity. onStart binds. Once connected, onServiceConnected sends
 * MSG_REGISTER with this activity's own Messenger as replyTo, so the service can push messages to
 * IncomingHandler. onDestroy sends MSG_UNREGISTER and unbinds. State and disconnect messages keep
 * the isConnected flag and the "BluetoothStatus" preference in step with each other.
 */
package cn.com.evvarix.handerstarbms;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class  MainActivity extends AppCompatActivity  {

    /**
     * Request code for the system Bluetooth-enable prompt, matched in onActivityResult.
     */
    private  final int ENABLE_BT = 1;
    private HomeMsgReceiver HomeReceiever;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    public  static final String KEY_CHOOSE_DEVICE = "KEY_CHOOSE_DEVICE";
    public static final String KEY_RING_NUM = "KEY_RING_NUM";
    public static final String KEY_ALARM_MODE = "KEY_ALARM_MODE";

    public int receieveCount=0;
    public int sendCount=0;
    private Messenger mService = null;
    /**
     * Last state reported by the service through MSG_STATE_CHANGED. It stays UNKNOWN until the
     * first report arrives.
     */
    private BleService.State mState = BleService.State.UNKNOWN;
    private Intent mServiceIntent;

    /**
     * Reused on each requestPermission call and cleared first, so it holds only the permissions
     * still missing at that call.
     */
    private List<String> mPermissionList = new ArrayList<>();
    public boolean isConnected;
    private Button testButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);

        View decorView = getWindow().getDecorView();
        Menu menu = navView.getMenu();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        // An empty value means no language has been chosen yet. The system locale then decides,
        // and the choice is saved so later launches skip this step. For example, a device set to
        // zh_TW saves "cn" and gets SIMPLIFIED_CHINESE, while fr_FR saves "en".
        String language = PrefUtils.getString("language","",this);
        if(language.length()==0){
            if(configuration.locale.getLanguage().startsWith("zh")){
                PrefUtils.putString("language","cn",this);
                language = "cn";
            }else{
                PrefUtils.putString("language","en",this);
                language = "en";
            }
        }
        if(language.equals("cn")){
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }else{
            configuration.locale = Locale.ENGLISH;
        }
        // Starts every creation as disconnected. Only the CONNECTED state and
        // MSG_DEVICE_DISCONNECTED change it afterwards.
        PrefUtils.putString("BluetoothStatus", "disconnected",this);
        // Applied before init so that getString in updateBottomMenu already resolves strings in
        // the chosen language.
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        init();
        requestPermission();
    }

    private void init(){
            //创建service的Intent，在onStart中绑定
            mServiceIntent = new Intent(this, BleService.class);

            //开启蓝牙
            enableBluetooth();
            updateBottomMenu();
    }

    /**
     * Re-reads the title of the second menu item (index 1) from resources, so it follows the
     * locale set in onCreate.
     */
    public void updateBottomMenu() {
        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();
        menu.getItem(1).setTitle(getString(R.string.title_notifications));
    }

    //  开启蓝牙的方法
    private void enableBluetooth() {
        // Fired on every call, whatever the adapter's current state. It is also called again when
        // the service reports BLUETOOTH_OFF.
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBTIntent, ENABLE_BT);
    }

    /**
     * Permission requests use code 1 too (REQUEST_CODE_ACCESS_COARSE_LOCATION), but their results
     * go to onRequestPermissionsResult, not here. Declining the Bluetooth prompt closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //蓝牙启动返回CODE
        if (requestCode == ENABLE_BT) {
            //若返回的是RESULT_OK说明启用蓝牙成功
            if (resultCode == RESULT_OK) {
                Log.e("bluetooth enable", "RESULT_OK");
            }
            //蓝牙启动返回错误则关闭程序
            else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 重复显示toast
     * @param toast
     * @param cnt 显示时长（毫秒）
     */
    public void showMyToast(final Toast toast, final int cnt) {
        // The first timer shows the toast at 0 ms and then every 3000 ms. The second timer cancels
        // the toast and both timers after cnt milliseconds. For example, cnt = 2000 gives one show
        // at 0 ms and a stop at 2000 ms.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        final Timer stopTimer = new Timer();
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
                stopTimer.cancel();
            }
        }, cnt);
    }

    /**
     * Only BLUETOOTH_OFF (prompt again) and CONNECTED (set flag and preference) have effects. The
     * other states only log. isConnected is cleared only by MSG_DEVICE_DISCONNECTED.
     */
    private void stateChanged(BleService.State newState) {
        mState = newState;
        // The state arrives as an ordinal in msg.arg1. Any value outside BleService.State.values()
        // makes the array lookup in handleMessage throw before this point.
        switch(mState) {

            case SCANNING:
                Log.e("bluetooth","MainActivity--------SCANNING");
                System.out.print("MainActivity--------SCANNING");
                break;

            case BLUETOOTH_OFF:
                enableBluetooth();
                Log.e("bluetooth", "MainActivity--------BLUETOOTH_OFF");
                System.out.print("MainActivity--------BLUETOOTH_OFF");
                break;

            case IDLE:
                Log.e("bluetooth","MainActivity--------IDLE");
                System.out.print("MainActivity--------IDLE");
                break;

            case CONNECTED:
                Log.e("bluetooth","MainActivity--------CONNECTED");
                System.out.print("MainActivity--------IDLE");
                 //设置连接
                isConnected=true;
                PrefUtils.putString("BluetoothStatus", "connected",this);
                break;

            default:
                break;
        }
    }

    /**
     * 服务连接
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        //当链接进去时执行onserviceConnected
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //初始化messnger
            mService = new Messenger(service);
            // MSG_REGISTER registers this client, and replyTo tells the service where to send
            // updates. Any failure clears mService, so onDestroy skips unregistering.
            try {
                //向BleService注册客户端
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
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
            mService = null;
        }
    };
    //接收服务消息的Messenger
    private final Messenger mMessenger = new Messenger(new MainActivity.IncomingHandler(this));

    /**
     * Holds the activity only through a WeakReference, so a queued message cannot keep a destroyed
     * activity alive. Once the activity is collected, every message is dropped.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = null;
            MainActivity activity = mActivity.get();
            if(activity != null) {
                switch(msg.what) {
                    case BleService.MSG_DEVICE_FOUND:
                        Log.e("bluetooth", "更新设备列表界面");
                        data = msg.getData();
                        if(data != null) {
                            if(data.containsKey("KEY_LIST_ALLDEVICES")) {
                            }
                        }
                        break;

                    case BleService.MSG_STATE_CHANGED:
                        if(activity != null) {
                            // Converts arg1 back to the enum by its ordinal position, so the
                            // service and this code must share the same State declaration order.
                            activity.stateChanged(BleService.State.values()[msg.arg1]);
                        }
                        break;
                    case BleService.MSG_LOCK_CONNECTFAIL:
                        Toast.makeText(activity,"连接设备失败" , Toast.LENGTH_LONG).show();
                        break;

                    case BleService.MSG_LOCK_STARTCONNECT:
                        Toast.makeText(activity,"开始连接" , Toast.LENGTH_LONG).show();
                        break;

                    case BleService.MSG_DEVICE_DISCONNECTED:
                        // Repeats the disconnect toast for 2000 ms through showMyToast. It then
                        // clears the flag and the preference that the CONNECTED state set.
                        activity.showMyToast(Toast.makeText(activity,activity.getString(R.string.devicedisconnect), Toast.LENGTH_LONG),2 * 1000);
                        //设置未连接了
                        activity.isConnected=false;
                        PrefUtils.putString("BluetoothStatus", "disconnected",activity);
                        break;

                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE starts BleService if it is not already running. The binding is kept
        // through onStop and released only in onDestroy.
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("bluetooth", "ungister");
        // Nothing is sent unless the service connection succeeded.
        if(mService != null) {
            try {
                // MSG_UNREGISTER carries the same replyTo as the registration so the service can
                // find this client.
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if(msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch(Exception e) {
                Log.e("bluetooth", "Error unregistering with BleService", e);
                mService = null;
            }finally {
                Log.e("bluetooth", "onstop unbindservice ");
                // Runs whether or not the unregister message was sent, so the binding made in
                // onStart is always released here.
                unbindService(mConnection);
            }
        } else {
            // The binding that onStart made outlives a lost or failed connection.
            unbindService(mConnection);
        }
    }

    private  String getLanguage(){
        String language="en";
        SharedPreferences preferences=this.getSharedPreferences("configure",MODE_PRIVATE);
        language=preferences.getString("media","en");
        return language;
    }

    /**
     * 广播接受者
     */
    private class HomeMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:"+type);
                if(type.equals("SOC")){
                }if(type.equals("ALARM")){
                }
            }
        }
    }

    /**
     * 请求权限
     */
    private void requestPermission() {
        //判断是否为android6.0系统版本，如果是，需要动态添加权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
            mPermissionList.clear();
            // When the app targets 6.0 or later, ContextCompat checks the runtime grant. Otherwise
            // PermissionChecker is used, which also reflects the app-op state. Both branches add
            // the same three permissions.
            if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            } else {
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

            //申请权限，如果mPermissionList不是0，说明有未授予的权限，所以要申请
            if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                // Only the missing permissions are requested. For example, if storage is granted
                // but location is not, the array holds just the fine and coarse location
                // permissions.
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
    }
}
