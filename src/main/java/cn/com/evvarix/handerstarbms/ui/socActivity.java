/*
 * Polls for the charge summary and shows each answer. onCreate binds the title and value views,
 * registers SocMsgReceiver for "com.aashop.homeya.broadcast" and then starts queryRunnable, which
 * sends a "com.handstart.home" broadcast with TYPE "SOC" to this package. A reply whose TYPE is
 * "SOC_DATA" reaches showSocData, which passes each value through decFormat and adds its unit.
 * onDestroy undoes both steps of onCreate, the poll and the receiver, so neither may be dropped
 * from onCreate alone.
 */
package cn.com.evvarix.handerstarbms.ui;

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

import cn.com.evvarix.handerstarbms.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Screen for the battery's charge summary: SOC, SOH, available, full and factory capacity and the
 * cycle count. It asks the home page for them by broadcast every 2 s and shows each reply.
 */
public class socActivity extends AppCompatActivity {
    private TextView titleTextview;
    private TextView socTitleTextview;
    private TextView sohTitleTextview;
    private TextView availableTitleTextview;
    private TextView fullTitleTextview;
    private TextView factoryTitleTextview;
    private TextView loopCountTitleTextview;
    private TextView socTextview;
    private TextView sohTextview;
    private TextView availableTextview;
    private TextView fullTextview;
    private TextView factoryTextview;
    private TextView loopCountTextview;
    private Button exitButton;
    /**
     * Kept so onDestroy unregisters the same instance that onCreate registered.
     */
    private SocMsgReceiver SReceiever;
    /**
     * Created in onCreate on the main thread, so it posts to the main looper and the poll and its
     * broadcasts run there.
     */
    private Handler mHandler;
    /**
     * Kept as a field so onDestroy can remove the exact runnable that is posted.
     */
    private Runnable queryRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_soc);

        titleTextview = (TextView) findViewById(R.id.TextviewTitle);
        titleTextview.setText("SOC");

        socTitleTextview = (TextView) findViewById(R.id.textViewSocTitle);
        sohTitleTextview = (TextView) findViewById(R.id.textViewSohTitle);
        availableTitleTextview = (TextView) findViewById(R.id.textViewAvailableCapacityTitle);
        fullTitleTextview = (TextView) findViewById(R.id.textViewFullCapacityTitle);
        factoryTitleTextview = (TextView) findViewById(R.id.textViewFactoryCapacityTitle);
        loopCountTitleTextview = (TextView) findViewById(R.id.textViewLoopCountTitle);
        // The SOC and SOH labels are fixed text; the other four come from string resources and so
        // are localised.
        socTitleTextview.setText("SOC");
        sohTitleTextview.setText("SOH");
        availableTitleTextview.setText(getString(R.string.Residual_capacity));
        fullTitleTextview.setText(getString(R.string.Full_capacity));
        factoryTitleTextview.setText(getString(R.string.soc_factory_capacity));
        loopCountTitleTextview.setText(getString(R.string.Recycle_count));

        socTextview = (TextView) findViewById(R.id.textViewSocValue);
        sohTextview = (TextView) findViewById(R.id.textViewSohValue);
        availableTextview = (TextView) findViewById(R.id.textViewAvailableCapacityValue);
        fullTextview = (TextView) findViewById(R.id.textViewFullCapacityValue);
        factoryTextview = (TextView) findViewById(R.id.textViewFactoryCapacityValue);
        loopCountTextview = (TextView) findViewById(R.id.textViewLoopCountValue);

        exitButton = (Button) findViewById(R.id.buttonExit);
        exitButton.setText(getString(R.string.soc_exit));
        //返回
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen leads to onDestroy, which stops the poll and the receiver.
                finish();
            }
        });

        SReceiever = new SocMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aashop.homeya.broadcast");  //只有持有相同的action的接受者才能接收此广播
        // Not exported, so only this app can deliver "com.aashop.homeya.broadcast" to this
        // receiver.
        ContextCompat.registerReceiver(this, SReceiever, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //延时100ms后开始，每2s请求一次SOC数据
        mHandler = new Handler();
        // Reposts itself every 2000 ms after a 100 ms start, until onDestroy removes it.
        queryRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.handstart.home");
                // setPackage limits delivery to receivers inside this app.
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "SOC");
                socActivity.this.sendBroadcast(intent); //将Intent传递给Receiver

                mHandler.postDelayed(this, 2000);
            }
        };
        mHandler.postDelayed(queryRunnable, 100);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration and the poll started in onCreate.
        mHandler.removeCallbacks(queryRunnable);
        this.unregisterReceiver(SReceiever);

        super.onDestroy();
    }

    /**
     * Shows one "SOC_DATA" reply: SOC, SOH, available, full and factory capacity and cycle count,
     * in that order, as decimal strings ("85" or "85.0").
     */
    private void showSocData(List<String> data) {
        // data needs at least six entries, or get throws IndexOutOfBoundsException. SOC and SOH
        // get "%", the three capacities "mAh", and the cycle count no unit: "85.0" shows as "85%".
        socTextview.setText(decFormat(data.get(0)) + "%");
        sohTextview.setText(decFormat(data.get(1)) + "%");
        availableTextview.setText(decFormat(data.get(2)) + "mAh");
        fullTextview.setText(decFormat(data.get(3)) + "mAh");
        factoryTextview.setText(decFormat(data.get(4)) + "mAh");
        loopCountTextview.setText(decFormat(data.get(5)));
    }

    private String decFormat(String value) {
        // "#.##" keeps at most two decimals and drops trailing zeros: "85.0" gives "85" and
        // "3.14159" gives "3.14". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");//保留两位小数
        // Text that is not a decimal number makes parseFloat throw NumberFormatException.
        return df.format(Float.parseFloat(value));
    }

    /**
     * 广播接受者
     */
    private class SocMsgReceiver extends BroadcastReceiver {

        /**
         * Covers the cast below: the List's element type is not checked at run time, so a
         * non-String element fails only when showSocData passes it to decFormat.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                // Logs every received TYPE, at error level, before filtering.
                Log.e("intent", "intent:" + type);

                // A "SOC_DATA" reply carries the values as a Serializable List under "data"
                // inside the "bundle" extra.
                if ("SOC_DATA".equals(type)) {
                    Bundle bundle = intent.getBundleExtra("bundle");
                    showSocData((List<String>) bundle.getSerializable("data"));
                }
            }
        }
    }

}
