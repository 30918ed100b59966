/*
 * Settings screen that talks to a battery device only through in-app broadcasts. It sends hex
 * frames as "com.handerstarBMS.BLE" intents and gets replies as "com.handerstarBMS.DATA" intents
 * through DATAMsgReceiver. A handler poll started in onCreate requests data, and updateUI parses
 * each reply: it sets the ON/OFF toggle from one bit, shows a day count and keeps the raw settings
 * frame. A confirmed toggle tap writes one of two fixed frames, while the day picker sets tempTime
 * and send() rebuilds the kept frame with that value in it. Write acknowledgements come back
 * through the same receiver and open success or failure dialogs.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.utility.Utils;
import cn.com.evvarix.handerstarbms.view.LoadProgressDialog;
import cn.com.evvarix.handerstarbms.view.MyDialog;

/**
 * 设置页面
 */
public class SettingsActivity extends AppCompatActivity {

    private TextView status;
    private CheckBox cb_times;
    private Handler mHandler;
    private Runnable queryTask;
    private TextView tv_timne;
    float floatValueA;
    float floatValueB;
    private int sleepMode;
    private int balanceMode;
    private int coolMode;
    private int heatMode;
    private MyDialog myDialog;
    private int mosRelayMode;
    int sleepNormalWord;
    int tempTimeMinutes;
    int  paramWord7;
    int paramWord9;
    int  paramWord11;
    int paramWord13;
    int paramWord15;
    /**
     * Word from bytes 3-4 of the last 0x10 reply; once it is non-zero, the final branch of
     * updateUI can stop polling and close the loading dialog.
     */
    private int Vsleepnormal;
    private int time;
    private DATAMsgReceiver BLEReceiever;
    /**
     * Hex text of the last 0x10 reply; send() copies its bytes 3 to 18 into the write frame, so
     * send() depends on such a reply having arrived.
     */
    private String bleData44;
    TextView tv_sync;
    /**
     * Poll step read by queryTask: steps 0 and 1 send the first query, step 2 the second, and step
     * 3 sends nothing.
     */
    private int queryOrder = 0;
    /**
     * While true the poll wraps back to step 0; once false, queryOrder keeps climbing past 3 and
     * no more queries go out.
     */
    private boolean sendStatus = true;
    public LoadProgressDialog loadProgressDialog;
    private String[] starArray = {"7 Day", "15 Day", "30 Day","Edit..."};
    PopupWindow popupwindow;
    /**
     * Toggle state as last set by a reply or a confirmed tap; the confirm dialog sends the command
     * for the opposite state.
     */
    public boolean statusCB;
    /**
     * Set by the first usable 0x18 reply so later ones no longer overwrite the toggle.
     */
    boolean queryStatus = false;
    /**
     * Days picked in the popup; 0 means nothing was chosen yet, and then a tap on the sync label
     * does nothing.
     */
    public int tempTime = 0;

    /**
     * Shows the loading dialog, registers the receiver for in-app data broadcasts, wires the views
     * and starts polling; the dialog stays up until updateUI finds a non-zero Vsleepnormal in a
     * frame that reaches its last branch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        loadProgressDialog = new LoadProgressDialog(this, "");
        loadProgressDialog.show();
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter Lintentfilter = new IntentFilter();
        Lintentfilter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(this, BLEReceiever, Lintentfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        cb_times = findViewById(R.id.cb_times);
        status = findViewById(R.id.status);
        tv_timne = findViewById(R.id.tv_time);
        tv_timne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the time label closes the open popup instead of building another
                // one.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                } else {
                    initmPopupWindowView();
                }

            }
        });
        findViewById(R.id.back_im).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mHandler = new Handler();
        // With sendStatus true the cycle is four ticks: first query, first query, second query,
        // then an idle tick that wraps to 0. The task reposts itself even after sending stops, so
        // it keeps ticking idle until onDestroy removes it.
        queryTask = new Runnable() {
            public void run() {
                String query = "0103d115000c6d37";
                if (queryOrder == 2) {
                    query = "0103231000084e4d";
                }
                if (queryOrder < 3) {
                    Intent QueryIntent = new Intent("com.handerstarBMS.BLE");
                    QueryIntent.setPackage(getPackageName());
                    QueryIntent.putExtra("TYPE", "WRITE");
                    QueryIntent.putExtra("DATA", query);
                    sendBroadcast(QueryIntent);
                }
                queryOrder++;
                if (queryOrder > 3) {
                    if (sendStatus) {
                        queryOrder = 0;
                    }

                }
                mHandler.postDelayed(this, 1000);//repeat every second
            }
        };
        // The first poll waits 2 s, then repeats every 1 s from inside the task until onDestroy
        // removes it.
        mHandler.postDelayed(queryTask, 2000);//start timer

        cb_times.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirm flips statusCB, updates the label and sends the matching fixed frame;
                // the device's reply later opens a success or failure dialog in updateUI.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("Are you sure you want to change the battery settings?");
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String dataContent = "";
                        if (statusCB) {

                            status.setTextColor(getColor(R.color.dark));
                            status.setText("OFF");
                            cb_times.setChecked(false);
                            statusCB = false;
                            dataContent = "01061103000AFCF1";
                        }else {
                            status.setTextColor(getColor(R.color.white));
                            status.setText("ON");
                            cb_times.setChecked(true);
                            statusCB = true;
                            dataContent = "01061102000AAD31";
                        }

                        Intent QueryIntent = new Intent("com.handerstarBMS.BLE");
                        QueryIntent.setPackage(getPackageName());
                        QueryIntent.putExtra("TYPE", "WRITE");
                        QueryIntent.putExtra("DATA", dataContent);
                        sendBroadcast(QueryIntent);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });


        tv_sync = findViewById(R.id.tv_sync);
        tv_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches below show the same confirmation and call send() on Confirm.
                if (tempTime != 0) {
                    if (tempTime == 7 || tempTime == 15|| tempTime == 30) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle("Are you sure you want to change the battery settings?");
                        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                send();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle("Are you sure you want to change the battery settings?");
                        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                send();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Hands only DID_UPDATE_DATA payloads to updateUI; any other TYPE is ignored.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                intent.getAction();
                String type = intent.getStringExtra("TYPE");
                if (type.equals("DID_UPDATE_DATA")) {
                    String dataContent = intent.getStringExtra("DATA");
                    updateUI(dataContent);
                }
            }
        }
    }

    /**
     * Converts the hex payload to unsigned byte values, then checks byte 2 (0x18 status frame,
     * 0x10 settings frame) and after that byte 1 (write acknowledgements). A 0x18 frame does not
     * return, so it also goes through the byte 1 checks below.
     */
    private void updateUI(String dataContent) {
        byte[] data = Utils.hexToBytes(dataContent);
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF turns signed bytes into 0-255, e.g. (byte)0xA8 becomes 168 instead
            // of -88.
            result[i] = data[i] & (0xFF);
        }

        if(!(result.length>=3)){
            return;
        }
        // Only the first 0x18 frame with at least nine bytes is used, and its status word is
        // big-endian in bytes 7 and 8.
        if(result[2]==0x18&&queryStatus==false&&result.length>=9){
            int sleep = result[7]*256 + result[8];
            sleepMode = sleep & 0x0200;
            balanceMode = sleep & 0x8000;
            coolMode = sleep & 0x0040;
            heatMode = sleep & 0x0020;
            // Here the word is built with bytes 7 and 8 swapped, so the 0x0400 mask tests bit 2 of
            // byte 8.
            mosRelayMode = (result[8]*256 + result[7]) & 0x0400;

            // Bit 1 of byte 7 is the same bit the 0x0200 mask takes from the word. Example: byte 7
            // = 0x02 gives "00000010", bit 1 is "1", so the toggle shows ON.
            String sleepBit = getBitAt(result[7],1);
            if(Integer.valueOf(sleepBit)==0){
                cb_times.setChecked(false);
                status.setTextColor(getColor(R.color.white));
                status.setText("OFF");
                statusCB = false;
            }else{
                cb_times.setChecked(true);
                status.setTextColor(getColor(R.color.white));
                status.setText("ON");
                statusCB = true;
            }
            queryStatus = true;
        }
        if(result[2]==0x10){
            if (result.length < 7) {
                return;
            }
            // The whole frame is kept for send(). Bytes 5-6 hold minutes, shown as whole days by
            // integer division, e.g. 0xA8C0 = 43200 / 1440 = 30; anything under 1440 minutes shows
            // 0 Days. The return skips the acknowledgement checks.
            this.bleData44 = dataContent;
            Vsleepnormal = result[3] * 256 + result[4]; //2字节转整数

            // 分钟转换为天
            time = (result[5] * 256 + result[6]) / (60 * 24);
            tv_timne.setText(time+" Days");
            tv_timne.setTextColor(getResources().getColor(R.color.white));
            return ;
        }
        // Byte 1 equal to 0x10 or 0x06 counts as a successful write; the dialog button applies
        // statusCB to the label again and enables the sync label only when the toggle is ON.
        if(result[1]==0x10||result[1]==0x06){
            String[] buttonNames = { getString(R.string.Confirm) };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Parameter_setting_succeeded));
            builder.setItems(buttonNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(statusCB==false){
                        status.setTextColor(getColor(R.color.white));
                        status.setText("OFF");
                        cb_times.setChecked(false);
                        statusCB = false;
                        tv_sync.setTextColor(getColor(R.color.white));
                        tv_sync.setEnabled(false);
                    }else{
                        status.setTextColor(getColor(R.color.white));
                        status.setText("ON");
                        cb_times.setChecked(true);
                        statusCB = true;
                        tv_sync.setTextColor(getColor(R.color.white));
                        tv_sync.setEnabled(true);

                    }
                }
            });
            builder.show();
            return;
        } else if(result[1]==0x90||result[1]==0x86) {

            // Byte 1 equal to 0x90 or 0x86 counts as a failed write; the button enables the sync
            // label again so the setting can be resent.
            String[] buttonNames = { getString(R.string.Confirm) };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Parameter_setting_failed));
            builder.setItems(buttonNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tv_sync.setTextColor(getColor(R.color.hcolor2));
                    tv_sync.setEnabled(true);
                }
            });
            builder.show();
            return;
        }else if(result[1]==0x90||result[1]==0x1){
            // Reached for byte 1 equal to 0x01; the failure dialog's button restores the toggle
            // and label from statusCB.
            String[] buttonNames = { getString(R.string.Confirm)  };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Parameter_setting_failed));
            builder.setItems(buttonNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(statusCB==false){
                        status.setTextColor(getColor(R.color.white));
                        status.setText("OFF");
                        cb_times.setChecked(false);
                        statusCB = false;
                    }else{
                        status.setTextColor(getColor(R.color.white));
                        status.setText("ON");
                        cb_times.setChecked(true);
                        statusCB = true;
                    }
                }
            });
            builder.show();
            return;
        }else{
            // Any other frame ends the polling cycle and closes the loading dialog, but only once
            // a 0x10 reply has set a non-zero Vsleepnormal.
            if(Vsleepnormal!=0){
                sendStatus = false;
                loadProgressDialog.dismiss();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sets a static flag on NewMainActivity each time this screen stops.
        NewMainActivity.isConnected=true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration and the poll started in onCreate.
        mHandler.removeCallbacks(queryTask);
        unregisterReceiver(BLEReceiever);
    }





    /**
     * Builds a new popup on each call, sized 420 by 630 pixels. The three presets set tempTime and
     * the label at once; the fourth opens a text entry dialog. Picking a value writes nothing to
     * the device; that only happens when the sync label is confirmed.
     */
    public void initmPopupWindowView() {


        LayoutInflater inflater = getLayoutInflater();

        //自定义弹出窗口布局
        View customView = inflater.inflate(R.layout.pup_dialog, null, false);

        popupwindow = new PopupWindow(customView, 420, 560 + 70);

        customView.findViewById(R.id.tv_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempTime = 7;
                tv_timne.setText(tempTime+" Days");
                popupwindow.dismiss();
            }
        });
        customView.findViewById(R.id.tv_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempTime = 15;
                popupwindow.dismiss();
                tv_timne.setText(tempTime+" Days");
            }
        });
        customView.findViewById(R.id.tv_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempTime = 30;
                popupwindow.dismiss();
                tv_timne.setText(tempTime+" Days");
            }
        });
        customView.findViewById(R.id.tv_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A custom value is not limited to 7, 15 or 30, but to 45, the most days the 16-bit
                // minute word holds. An empty entry leaves tempTime unchanged.
                myDialog = new MyDialog(SettingsActivity.this, R.style.MyDialog);

                myDialog.setYesOnclickListener(new MyDialog.onYesOnclickListener() {
                    @Override
                    public void onYesOnclick() {
                        if (!myDialog.getMessage().isEmpty()) {
                            tempTime = Math.min(Integer.valueOf(myDialog.getMessage().toString()), 45);
                            tv_timne.setText(tempTime+" Days");
                        }
                        myDialog.dismiss();
                    }
                });
                myDialog.setNoOnclickListener(new MyDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        myDialog.dismiss();
                    }
                });
                myDialog.show();


            }
        });

        // 设置好参数之后再show

        popupwindow.showAsDropDown(tv_timne, 0, 5);

    }


    /**
     * Builds a 25-byte frame: a 7-byte header, 16 data bytes copied from bytes 3-18 of the stored
     * reply, and two trailing bytes left zero, sent with TYPE WRITECRC. The word writes below put
     * back the copied values, except bytes 9-10, which get the new minutes; e.g. tempTime 7 gives
     * 10080 = 0x2760, so bytes 9 and 10 become 0x27 and 0x60.
     */
    public void send() {
        if(!bleData44.isEmpty()) {
            byte[] bleData44Bytes = Utils.hexToBytes(bleData44);
            // 19 bytes covers the 3 leading bytes plus the 16 that are copied.
            if (bleData44Bytes.length < 19) {
                return;
            }
            byte[] bytes = new byte[25];
            bytes[0] = 0x01;
            bytes[1] = (byte) 0x10;
            bytes[2] = (byte) 0x23;
            bytes[3] = (byte) 0x10;
            bytes[4] = (byte) 0x00;
            bytes[5] = (byte) 0x08;
            bytes[6] = (byte) 0x10;
            for (int i = 0; i < 16; i++) {
                bytes[i + 7] = bleData44Bytes[i + 3];
            }
            sleepNormalWord = ((((int) bleData44Bytes[3]) & 0xFF) << 8) | (((int) bleData44Bytes[4]) & 0xFF);
           // The day count is converted back to minutes, which fit the 16-bit word for the at
           // most 45 days the entry takes. Example: 30 → 43200 = 0xA8C0.
           tempTimeMinutes = tempTime*60*24;
            paramWord7 = ((((int) bleData44Bytes[7]) & 0xFF) << 8) | (((int) bleData44Bytes[8]) & 0xFF);
            paramWord9 = ((((int) bleData44Bytes[9]) & 0xFF) << 8) | (((int) bleData44Bytes[10]) & 0xFF);
            paramWord11 = ((((int) bleData44Bytes[11]) & 0xFF) << 8) | (((int) bleData44Bytes[12]) & 0xFF);
            paramWord13 = ((((int) bleData44Bytes[13]) & 0xFF) << 8) | (((int) bleData44Bytes[14]) & 0xFF);
            paramWord15 = ((((int) bleData44Bytes[15]) & 0xFF) << 8) | (((int) bleData44Bytes[16]) & 0xFF);

            bytes[0 + 7] = (byte) ((sleepNormalWord >> 8) & 0xFF);
            bytes[1 + 7] = (byte) (sleepNormalWord & 0xFF);

            bytes[0 + 9] = (byte) ((tempTimeMinutes >> 8) & 0xFF);
            bytes[1 + 9] = (byte) (tempTimeMinutes & 0xFF);

            bytes[0 + 11] = (byte) ((paramWord7 >> 8) & 0xFF);
            bytes[1 + 11] = (byte) (paramWord7 & 0xFF);

            bytes[0 + 13] = (byte) ((paramWord9 >> 8) & 0xFF);
            bytes[1 + 13] = (byte) (paramWord9 & 0xFF);

            bytes[0 + 15] = (byte) ((paramWord11 >> 8) & 0xFF);
            bytes[1 + 15] = (byte) (paramWord11 & 0xFF);

            bytes[0 + 17] = (byte) ((paramWord13 >> 8) & 0xFF);
            bytes[1 + 17] = (byte) (paramWord13 & 0xFF);

            bytes[0 + 19] = (byte) ((paramWord15 >> 8) & 0xFF);
            bytes[1 + 19] = (byte) (paramWord15 & 0xFF);


            String strBle = Utils.bytesToHexString(bytes);
            Intent QueryIntent = new Intent("com.handerstarBMS.BLE");
            QueryIntent.setPackage(getPackageName());
            QueryIntent.putExtra("TYPE", "WRITECRC");
            QueryIntent.putExtra("DATA", strBle);
            sendBroadcast(QueryIntent);

        }
    }
    /**
     * The cast applies to value before the division, so this is value / 256 in int, e.g. 43200
     * gives 168.
     */
    private int getHighByte(long value) {
        return (int) value / 256;
    }

    /**
     * Subtracts the whole multiples of 256, leaving the low byte, e.g. 43200 - 168*256 = 192 =
     * 0xC0.
     */
    private int getLowByte(long value) {
        return (int) (value - (value / 256) * 256);
    }


    /**
     * Keeps only the low 8 bits and left-pads with zeros, e.g. 5 gives "00000101" and 0x1FF gives
     * "11111111".
     */
    public static String to8BitBinaryString(int decimal) {
        int mask = 0x000000FF; // 用于取8位的掩码
        String binaryString = Integer.toBinaryString(decimal & mask);
        return String.format("%8s", binaryString).replace(' ', '0');
    }


    /**
     * Index 0 is the least significant bit, e.g. getBitAt(0x02, 1) returns "1". An index outside
     * 0-7 throws IllegalArgumentException, checked after the conversion.
     */
    public static String getBitAt(int decimal, int index) {
        String binaryString = to8BitBinaryString(decimal);
        if (index < 0 || index > 7) {
            throw new IllegalArgumentException("索引必须在0到7之间");
        }
        return String.valueOf(binaryString.charAt(7 - index)); // 因为我们从最低位开始计算
    }
}
