/*
 * Shows the device names reported by a Bluetooth scan and lets the user pick one to connect.
 * Commands leave as package-restricted broadcasts on "com.handerstarBMS.BLE" with a TYPE extra.
 * Replies come back on "com.handerstarBMS.DATA" into DATAMsgReceiver, which rebuilds deviceList
 * from DEVICE_LIST and records connection state in myApplication. A tap sends CONNECT at once;
 * when myApplication.isBleConnect is true it sends DISCONNECT first and leaves the receiver and
 * handler to send CONNECT later. Keyword search shows only the matching rows while deviceList
 * stays whole, and the receiver is registered and unregistered as the page is shown and hidden,
 * guarded by receiving.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.deviceAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleStatus;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Fragment {
    /**
     * 声明
     */
    View v;
    private EditText et_scan_ble;
    private RecyclerView recyclerView;
    private deviceAdapter mDeviceAdapter;

    /**
     * Full list of rows from the last DEVICE_LIST broadcast; search hits never replace it. It is
     * null until the first such broadcast arrives, and searchPoi and the text watcher check for
     * that.
     */
    private List<BleStatus> deviceList;
    /**
     * Holds the hits of the latest search. It is cleared at the start of every search, so hits
     * never carry over from one keyword to the next.
     */
    private List<BleStatus> temp_deviceList = new ArrayList<>();
    private DATAMsgReceiver BLEReceiever;
    ProgressBar progressbar;
    /**
     * connectflag is 0 while a device switch is pending: DISCONNECT has been sent and the CONNECT
     * still has to follow. It is -1 otherwise. needsConnected holds the name of the row to connect
     * once the disconnect is reported.
     */
    private int connectflag=-1;
    private String needsConnected;
    /** Whether BLEReceiever is registered now, so that it is registered once at a time. */
    private boolean receiving;

    /**
     * Message 1 is posted 500 ms after a DISCONNECT status arrives during a switch. It marks the
     * row of the stored name, if a rebuilt list still holds it, and sends CONNECT for that name.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if (msg.what == 1) {
                for (BleStatus mBleStatus : deviceList
                ) {
                    // One pass both sets and clears: every row whose name equals needsConnected is
                    // marked and every other row is unmarked.
                    mBleStatus.setConnect(mBleStatus.getBleName().equals(needsConnected));
                }
                mDeviceAdapter.notifyDataSetChanged();
                Intent intent=new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE","CONNECT");
                intent.putExtra("ROW",needsConnected);
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself; initView finds every child through v.
        v=inflater.inflate(R.layout.fragment_device_list,container,false);
        initView();
        initData();
        return v;
    }

    private void initData() {

    }

    /**
     * 初始化布局
     */
    private void initView() {

        // A scan is requested each time the view is built, and its results arrive later as a
        // DEVICE_LIST broadcast handled by DATAMsgReceiver.
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "STARTSCAN");
        intent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intent);

        et_scan_ble = (EditText) v.findViewById(R.id.et_scan_ble);
        progressbar = (ProgressBar) v.findViewById(R.id.progressbar);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycleDevicelist);
        //创建默认的线性LayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On the first build deviceList is still null, so the list starts empty and rows appear
        // only when the receiver passes a list to addDevices.
        mDeviceAdapter = new deviceAdapter(deviceList);

        //设置适配器
        recyclerView.setAdapter(mDeviceAdapter);
        /*Item项点击事件*/
        mDeviceAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // A search shows only its hits: the tapped row is found again in the whole list.
                position = deviceList.indexOf(mDeviceAdapter.getItem(position));
                // Stays visible until the receiver gets a CONNECT_STATUS_CHANGED broadcast, which
                // hides it whatever the status.
                progressbar.setVisibility(View.VISIBLE);
                for (BleStatus mBleStatus : deviceList
                ) {
                    mBleStatus.setConnect(false);
                }
                // Switching while connected takes two steps. DISCONNECT goes out now and the
                // row's name is remembered; the receiver's DISCONNECT status then schedules the
                // CONNECT through the handler.
                if (myApplication.isBleConnect) {//1.如果已连接.则先让他断开连接
                    // The receiver reads this flag when a DISCONNECT status arrives; it goes back
                    // to -1 only on CONNECTED.
                    connectflag=0;
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "DISCONNECT");
                    intent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(intent);
                    // Storing the name after sendBroadcast still comes before any reply, because a
                    // receiver registered this way runs on the main thread, and that thread is
                    // busy with this click until it returns.
                    needsConnected=deviceList.get(position).getBleName();
                } else {
                    for (BleStatus mBleStatus : deviceList
                    ) {
                        mBleStatus.setConnect(false);
                    }
                    // The row is marked at once, before any CONNECTED status confirms it; the next
                    // DEVICE_LIST rebuild clears the mark again.
                    deviceList.get(position).setConnect(true);
                    mDeviceAdapter.notifyDataSetChanged();
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "CONNECT");
                    intent.putExtra("ROW", deviceList.get(position).getBleName());
                    intent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(intent);
                }
            }
        });

        BLEReceiever=new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Setting receiving
        // right after stops setUserVisibleHint and onHiddenChanged from registering the same
        // receiver a second time.
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiving = true;
        /**
         * 软键盘搜索监听
         */
        et_scan_ble.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed; returning false leaves every other action to
                // the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyWord = et_scan_ble.getText().toString().trim();
                    // A blank or whitespace-only keyword only shows a prompt and leaves the
                    // displayed list as it is.
                    if (keyWord.isEmpty()) {
                        Toast.makeText(getActivity(), "请输入内容", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    searchPoi(keyWord);

                    et_scan_ble.clearFocus();
                    hideKeyBoard();
                    return true;
                }
                return false;
            }
        });
        /**
         * et_scan_ble输入框文字变化监听
         */
        et_scan_ble.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                // Clearing the field restores the full list. Typing alone never filters; only the
                // search action does.
                if (newText.isEmpty()) {
                    if (deviceList != null) {
                        mDeviceAdapter.addDevices(deviceList);
                    }
                }
            }
        });
    }

   /**
        * 关键字搜索
        * @param keyWord  关键字
        */
    private void searchPoi(String keyWord) {
        // Cleared even when deviceList is still null; in that case the adapter is not touched and
        // the screen keeps its current rows.
        temp_deviceList.clear();
        if (deviceList != null && mDeviceAdapter!=null) {
            for (BleStatus mDeviceInfo : deviceList
            ) {
                // Case-sensitive substring test. For names BMS01, BMS02 and XY, the keyword BMS0
                // keeps the first two, while bms0 keeps none and the adapter then gets an empty
                // list.
                if (mDeviceInfo.getBleName().contains(keyWord)) {
                    temp_deviceList.add(mDeviceInfo);
                }
            }
            mDeviceAdapter.addDevices(temp_deviceList);
        }
    }

    /**
     * 监听Frament隐藏和显示状态
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.e("zsy", "蓝牙连接界面显示");
            /*注册广播接收器*/
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.handerstarBMS.DATA");
            // BLEReceiever is null until initView has run, and receiving blocks a second
            // registration when the view has already registered it.
            if(BLEReceiever != null && !receiving) {
                ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                receiving = true;
            }
        } else {
            Log.e("zsy", "蓝牙连接界面隐藏");
            if(et_scan_ble!=null)
                et_scan_ble.clearFocus();
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the flag gates the call.
            if(receiving) {
                getActivity().unregisterReceiver(BLEReceiever);
                receiving = false;
            }
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Registers the receiver again when the fragment is shown after being hidden, using the
        // same receiving guard.
        if (!hidden && !receiving)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.handerstarBMS.DATA");
            ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiving = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with onCreateView: a switch still pending is dropped with the screen.
        handler.removeMessages(1);
        if (receiving) {
            getActivity().unregisterReceiver(BLEReceiever);
            receiving = false;
        }
    }
    /**
     * 隐藏键盘
     */
    private void hideKeyBoard() {
        if (getActivity() != null && et_scan_ble != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not open it explicitly.
            mgr.hideSoftInputFromWindow(et_scan_ble.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    /**
     * Dispatches on the TYPE extra of each DATA broadcast; DID_UPDATE_DATA is accepted and
     * ignored.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String type=intent.getStringExtra("TYPE");
                if(type.equals("DEVICE_LIST")){
                    if(intent.getStringArrayListExtra("DEVICE_LIST")!=null) {
                        if (deviceList == null)
                            deviceList = new ArrayList<>();
                        // The list is rebuilt, not merged. Every name starts unconnected, so a
                        // marked row loses its mark, and any search filter on screen gives way to
                        // the full list.
                        deviceList.clear();
                        for (String nodeStatus : intent.getStringArrayListExtra("DEVICE_LIST")) {
                            deviceList.add(new BleStatus(nodeStatus, false));
                        }
                        mDeviceAdapter.addDevices(deviceList);
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                }else if(type.equals("DID_UPDATE_DATA")){

                }else if(type.equals("CONNECT_STATUS_CHANGED")){
                    // Hidden for every status, including values other than CONNECTED and
                    // DISCONNECT.
                    progressbar.setVisibility(View.GONE);
                    String con_status=intent.getStringExtra("STATUS");
                    if(con_status.equals("CONNECTED")){
                        // A CONNECTED status ends a pending switch, so a later DISCONNECT no
                        // longer schedules a reconnect.
                        connectflag=-1;
                        myApplication.isBleConnect=true;
                        myApplication.bleConnectName=intent.getStringExtra("NAME");
                    }else if(con_status.equals("DISCONNECT")){
                        Log.e("zsy", "DISCONNECT");
                        myApplication.isBleConnect=false;
                        myApplication.bleConnectName="";
                        // connectflag stays 0 until CONNECTED arrives, so each DISCONNECT seen in
                        // between posts another delayed message 1.
                        if(connectflag==0){
                            handler.sendEmptyMessageDelayed(1,500);
                        }
                    }
                }
            }
        }
    }


}
