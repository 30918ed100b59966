/*
 * Lists nearby Bluetooth devices and asks for a connection to the one the user taps. It talks to
 * the Bluetooth side only through broadcasts: it sends "com.handerstarBMS.BLE" intents with a TYPE
 * of STARTSCAN, STOPSCAN or CONNECT, and listens on "com.handerstarBMS.DATA" for a DEVICE_LIST of
 * names and for CONNECT_STATUS_CHANGED results. Each new device list replaces the rows and marks
 * every device as disconnected. A CONNECTED status stores the device name in the app-wide fields
 * of myApplication and closes the screen, while DISCONNECT clears those fields.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.deviceAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleStatus;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {
    private Button exitButton;
    private TextView titleTextview;
    private DATAMsgReceiver BLEReceiever;
    private List<BleStatus> deviceList;
    private deviceAdapter mDeviceAdapter;
    private RecyclerView recyclerView;
    ProgressBar progressbar;
    /**
     * The disconnect handler retries the connection only while this flag is 0; a successful
     * connection sets it back to -1.
     */
    private int connectflag=-1;
    /**
     * Index into deviceList used by the handler's retry to choose which device to mark connected
     * and connect to again.
     */
    private int needsConnected=-1;

    class ItemClick  implements deviceAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
        }
    }

    private List<BleStatus> tempDeviceList=new ArrayList<BleStatus>();

    /**
     * Message 1 marks the device at needsConnected as connected, redraws the list and sends a
     * CONNECT request again for that device's name.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                deviceList.get(needsConnected).setConnect(true);
                mDeviceAdapter.notifyDataSetChanged();
                Intent intent=new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE","CONNECT");
                intent.putExtra("ROW",deviceList.get(needsConnected).getBleName());
                sendBroadcast(intent);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Scanning starts when the screen is created, stops in onStop and starts again in onRestart.
        Intent intent=new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE","STARTSCAN");
        sendBroadcast(intent);

        exitButton=(Button)findViewById(R.id.buttonExit);
        titleTextview=(TextView)findViewById(R.id.TextviewTitle);
        progressbar=(ProgressBar)findViewById(R.id.progressbar);


        titleTextview.setText(getString(R.string.bluetoothdevice));
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView=(RecyclerView)findViewById(R.id.recycleDevicelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // deviceList is still null when the adapter is built; rows appear only after the first
        // DEVICE_LIST broadcast creates and fills the list.
        mDeviceAdapter=new deviceAdapter(deviceList);
        recyclerView.setAdapter(mDeviceAdapter);
        mDeviceAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // The progress bar stays visible until a CONNECT_STATUS_CHANGED broadcast hides
                // it, whatever the status turns out to be.
                progressbar.setVisibility(View.VISIBLE);
                Intent intent=new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE","CONNECT");
                // The device is named by its Bluetooth name, not by its row position, so the
                // receiving side has to match on that name.
                intent.putExtra("ROW",deviceList.get(position).getBleName());
                sendBroadcast(intent);

            }
        });

        BLEReceiever=new DATAMsgReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED lets this receiver hear only broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this,BLEReceiever,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
    }





    @Override
    protected void onRestart() {
        super.onRestart();
        Intent intent=new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE","STARTSCAN");
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Intent intent=new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE","STOPSCAN");
        sendBroadcast(intent);
    }

    //一定要在onDestroy中取消广播的注册
    @Override
    public void onDestroy() {
        // The receiver was registered on this activity in onCreate, so it is released here before
        // the activity is torn down.
        unregisterReceiver(BLEReceiever);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Each DEVICE_LIST broadcast rebuilds the list in full from the name strings, so a
                // device missing from the newest scan drops out of the list.
                if(intent.getStringExtra("TYPE").equals("DEVICE_LIST")) {

                    if (intent.getStringArrayListExtra("DEVICE_LIST")!=null){
                        if (deviceList==null){
                            deviceList=new ArrayList<>();
                        }
                        // The same list object is cleared and refilled rather than replaced, so
                        // anything holding a reference to it sees the new rows.
                        deviceList.clear();
                        for (String name:intent.getStringArrayListExtra("DEVICE_LIST")){
                            deviceList.add(new BleStatus(name,false));

                        }

                        mDeviceAdapter.addDevices(deviceList);
                        mDeviceAdapter.notifyDataSetChanged();

                    }


                }

                // TYPE is checked again for every intent, including ones just handled as
                // DEVICE_LIST, which match neither branch below.
                String type=  intent.getStringExtra("TYPE");

                        if(type.equals("DID_UPDATE_DATA")){

                        }else if(type.equals("CONNECT_STATUS_CHANGED")){
                            progressbar.setVisibility(View.GONE);
                            String status=intent.getStringExtra("STATUS");
                            // A successful connection records the device name app-wide before the
                            // screen closes, so other screens can read which device is connected.
                            if (status.equals("CONNECTED")){
                                connectflag=-1;
                                myApplication.isBleConnect=true;
                                myApplication.bleConnectName=intent.getStringExtra("NAME");
                                finish();
                            }else if (status.equals("DISCONNECT")){
                                Log.e("zsy","DISCONNECT");
                                myApplication.isBleConnect=false;
                                // The name is reset to an empty string rather than null, so
                                // readers of bleConnectName get a value they can compare without a
                                // null check.
                                myApplication.bleConnectName="";
                                if (connectflag==0){
                                    handler.sendEmptyMessageDelayed(1,500);
                                }
                            }



                }
            }

        }
    }
}
