/*
 * Shows a list of protection records and keeps it filled by polling. A Handler broadcasts a
 * "PROTECTION" request on the "com.handstart.home" action every 2 s. A private receiver on
 * "com.aashop.homeya.broadcast" passes the list carried by each "GET_PROTECTION" reply to the
 * adapter. The reset button sends "CLEARPROTECTION" on the same request action. Both outgoing
 * broadcasts are limited to this package by setPackage. onDestroy stops the poll and unregisters
 * the receiver.
 */
package cn.com.evvarix.handerstarbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.thirdProtectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProtectActivity extends AppCompatActivity {
    private TextView titleTextview;
    private Button clearButton;
    private List<String> protectionList;
    private TextView firstProtectionTextview;
    private TextView secondProtectionTextview;
    private RecyclerView protectionRecyclerView;
    private TextView thirdProtectionTextview;
    private thirdProtectionAdapter mProtectionAdapter;
    private int fullCapicity;
    private int factoryCapicity;
    private int availableCapicity;
    private int batteryLoopCount;
    private Button exitButton;
    private  ProtectMsgReceiver PReceiever;
    private Handler mHandler;
    private Runnable r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect);
        clearButton= (Button) findViewById(R.id.buttonReset);
        clearButton.setText(getString(R.string.resetProtection));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setPackage limits delivery to receivers inside this app. The reset itself is
                // carried out by whichever receiver handles the "CLEARPROTECTION" type.
                Intent intent = new Intent("com.handstart.home");
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "CLEARPROTECTION");
                ProtectActivity.this.sendBroadcast(intent); //将Intent传递给Receiver
            }
        });
        titleTextview=(TextView) findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.ProtectionRecord));

        firstProtectionTextview=(TextView)findViewById(R.id.textViewFirstProtectionTextview);
        secondProtectionTextview=(TextView)findViewById(R.id.textViewSecondProtectionTextview);
        thirdProtectionTextview=(TextView)findViewById(R.id.textViewThirdProtectionTextview);
        firstProtectionTextview.setText(getString(R.string.firstProtection));
        secondProtectionTextview.setText(getString(R.string.secondProtection));
        thirdProtectionTextview.setText(getString(R.string.thirdProtection));
       // 数值，返回，重置界面布局
        //   初始化控件
        exitButton=(Button)findViewById(R.id.buttonExit);
         //返回
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts empty. Rows arrive only later, through GET_PROTECTION replies handled in
        // ProtectMsgReceiver.
        protectionList = new ArrayList<>();
        //注册RecyclerView
        protectionRecyclerView = (RecyclerView) findViewById(R.id.recycleProtectInfo);
        //设置LayoutManage
        protectionRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        //  传入ListDevice初始化Adpter

        mProtectionAdapter=new thirdProtectionAdapter(protectionList, null,this);
        protectionRecyclerView.setAdapter(mProtectionAdapter);
        mProtectionAdapter.addDevices(protectionList);
        mProtectionAdapter.clearData();

        PReceiever = new ProtectMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aashop.homeya.broadcast");  //只有持有相同的action的接受者才能接收此广播
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered to this
        // receiver. Only replies sent from within this app reach onReceive.
        ContextCompat.registerReceiver(this, PReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
//延时100ms后开始，每2s请求一次保护记录
        mHandler = new Handler();

        // Reposts itself every 2000 ms after a 100 ms start, for example at 100, 2100 and 4100 ms,
        // until onDestroy removes it.
        r = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.handstart.home");
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "PROTECTION");
                ProtectActivity.this.sendBroadcast(intent); //将Intent传递给Receiver

                mHandler.postDelayed(this, 2000);
            }
        };
        // The first request fires 100 ms after onCreate, without waiting a full polling interval.
        mHandler.postDelayed(r, 100);

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration and the poll started in onCreate.
        mHandler.removeCallbacks(r);
        // Must run exactly once per registration made in onCreate. Unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        this.unregisterReceiver(PReceiever);

        super.onDestroy();
    }


    /**
     * 广播接受者
     */
    private class ProtectMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Bundle bundle;
                List pData;
                Log.e("intent", "intent:"+type);

                    // Only "GET_PROTECTION" replies are acted on. Any other TYPE on this action is
                    // just logged.
                    if(type.equals(("GET_PROTECTION"))) {
                    bundle = intent.getBundleExtra("bundle");
                    // The payload is read as the Serializable "data" entry inside the "bundle"
                    // extra, cast to a raw List. It is handed to addDevices, and
                    // notifyDataSetChanged then redraws the RecyclerView. With the 2 s poll, this
                    // happens about every 2 s while the activity lives.
                    pData = (List) bundle.getSerializable("data");
                    ProtectActivity.this.mProtectionAdapter.addDevices(pData);
                    ProtectActivity.this.mProtectionAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
