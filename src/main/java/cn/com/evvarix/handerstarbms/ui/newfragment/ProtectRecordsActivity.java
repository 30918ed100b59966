/*
 * Shows live per-cell battery data in a two-column grid. A receiver registered in onCreate listens
 * for "com.handerstarBMS.DATA" broadcasts and passes each DID_UPDATE_DATA hex string to updateUI,
 * which decodes it into the adapter's voltage, balance and temperature slots. Byte 2 of the frame
 * picks the decoder: 0x4C carries cell voltages and 0x32 carries balance flags and temperatures,
 * and after each frame the whole list is refreshed. A CONNECT_STATUS_CHANGED broadcast sets the
 * shared NewMainActivity.isConnected flag, and on DISCONNECT all 32 slots are zeroed again.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.NewCellAdapter;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.util.BaseActivity;
import cn.com.evvarix.handerstarbms.utility.Utils;

public class ProtectRecordsActivity extends BaseActivity
{

    /**
     * Last decoded raw value of each of the 32 cells; index i matches adapter slot i.
     */
    private int[] serialVoltage = new int[32];
    /**
     * 1 when the cell's bit is set in the 0x32 frame's balance words, otherwise 0.
     */
    private int[] serialBalance = new int[32];
    /**
     * Three temperatures in degrees, decoded from bytes 15 to 20 of the 0x32 frame and shown in
     * adapter slots 6 to 8.
     */
    private float environmentTemperature1;
    private float environmenTemperature2;
    private float environmenTemperature3;

    private NewCellAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private DATAMsgReceiver mDATAMsgReceiver;
    /**
     * Six temperatures from bytes 3 to 14 of the 0x32 frame, shown in adapter slots 0 to 5.
     */
    private float[] mTemperature = new float[6];
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect_records);

        initView();
        mDATAMsgReceiver = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app; the
        // matching unregister is in onDestroy.
        ContextCompat.registerReceiver(this, mDATAMsgReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView()
    {
        mRecyclerView = findViewById(R.id.recycler_view);
        findViewById(R.id.buttonExit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProtectRecordsActivity.this.finish();
            }
        });
        findViewById(R.id.disconnect_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only requests a disconnect by broadcast; the grid is cleared later, when a
                // CONNECT_STATUS_CHANGED broadcast with STATUS DISCONNECT comes back through the
                // receiver.
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");
                ProtectRecordsActivity.this.sendBroadcast(intent);
            }
        });
        final GridLayoutManager manager = new GridLayoutManager(this, 2); //构建GridLayoutManager布局管理器

        manager.setSmoothScrollbarEnabled(true);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerView.setLayoutManager(manager); //设置布局管理器
        mAdapter=new NewCellAdapter(ProtectRecordsActivity.this);
        mRecyclerView.setAdapter(mAdapter);

        // Gives every one of the 32 cells a zeroed row before the first frame arrives; the
        // receiver runs the same reset on disconnect.
        for (int i = 0; i < 32; i++)
        {
            mAdapter.setSerialVoltage(i, "0");
            mAdapter.setBalance(i, 0);
            mAdapter.setSerialTemperature(i, 0);
        }
    }

    private class DATAMsgReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                intent.getAction();
                String type = intent.getStringExtra("TYPE");
                // The TYPE extra selects the branch: a data frame to decode, or a connection
                // status change.
                if (type.equals("DID_UPDATE_DATA"))
                {
                    String dataString = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + dataString);
                    // Adapter hook called before every data update; setconunt2 is its counterpart
                    // on disconnect.
                    mAdapter.setconunt();
                    updateUI(dataString);
                }
                if (type.equals("CONNECT_STATUS_CHANGED"))
                {
                    String connectStatus = intent.getStringExtra("STATUS");
                    if (connectStatus.equals("CONNECTED"))
                    {
                        connectStatus = intent.getStringExtra("NAME");
                        NewMainActivity.isConnected = true;
                    }

                    if (connectStatus.equals("DISCONNECT"))
                    {
                        mAdapter.setconunt2();
                        Log.e("ble","device disconnected");
                        NewMainActivity.isConnected = false;
                        for (int i = 0; i < 32; i++)
                        {
                            mAdapter.setSerialVoltage(i, "0");
                            mAdapter.setBalance(i, 0);
                            mAdapter.setSerialTemperature(i, 0);
                        }
                        // Redraws every row so the zeroed values appear at once.
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }
    /**
     * Decodes one hex frame. Bytes are widened to 0..255 ints, frames shorter than 3 bytes are
     * dropped, and byte 2 selects the decoder. Frames of any other kind change no values but still
     * trigger a full refresh.
     */
    private void updateUI(String hexData)
    {
        Log.e("HOME", hexData);
        byte[] buffer = Utils.hexToBytes(hexData);
        Log.e("Main", "received：" + "Len:" + hexData.length() + " [" + hexData + "]");
        int[] data = new int[buffer.length];
        for (int i = 0; i < buffer.length; i++)
        {
            // Masking turns signed bytes into 0..255, so 0xE4 becomes 228 instead of -28.
            data[i] = buffer[i] & 0xFF;
        }
        if (data.length < 3)
        {
            Log.e("data", "length <3");
            return;
        }
        // cell voltage frame
        if (data.length > 74 & data[2] == 0x4C)
        {
            for (int i = 0; i < 32; i++)
            {
                // Cell i uses byte 3+2i as the high byte and 4+2i as the low byte. For example,
                // 0x0C, 0xE4 gives 12*256+228 = 3300, which reaches the adapter as the string
                // "3300".
                serialVoltage[i] = ((data[3 + i * 2] & 0xFF) * 256 + data[3 + i * 2 + 1]);
                mAdapter.setSerialVoltage(i, String.valueOf(serialVoltage[i]));
            }
        }

        // balance and temperature frame
        if (data.length > 52 & data[2] == 0x32)
        {
            Log.e("data", "data32");
            // The balance flags are two big-endian words at bytes 49-50 and 51-52, which is why
            // the length must exceed 52.
            int balanceLow = data[49] * 256 + data[50];
            int balanceHigh = data[51] * 256 + data[52];
            float temp1 = data[15] * 256 + data[16];
            float temp2 = data[17] * 256 + data[18];
            float temp3 = data[19] * 256 + data[20];
            float higtTemperature = temp1 > temp2 ? temp1 : temp2;
            higtTemperature = temp3 > higtTemperature ? temp3 : higtTemperature;
            float lowTemperature = temp1 < temp2 ? temp1 : temp2;
            lowTemperature = temp3 < lowTemperature ? temp3 : lowTemperature;
            // one bit per cell: low word for cells 0-15, high word for cells 16-31
            int serialVal = 1;
            for (int i = 0; i < 16; i++)
            {
                // serialVal walks 1, 2, 4 … 0x8000, so a balanceLow of 0x0005 marks cells 0 and 2
                // as balancing and clears the other fourteen.
                if ((balanceLow & serialVal) > 0)
                {
                    serialBalance[i] = 1;
                }
                else
                {
                    serialBalance[i] = 0;
                }
                mAdapter.setBalance(i,serialBalance[i]);
                serialVal <<= 1;
            }
            serialVal = 1;
            for (int i = 0; i < 16; i++)
            {
                if ((balanceHigh & serialVal) > 0)
                {
                    serialBalance[i + 16] = 1;
                }
                else
                {
                    serialBalance[i + 16] = 0;
                }
                mAdapter.setBalance(i+16,serialBalance[i+16]);
                serialVal <<= 1;
            }
            float temperLow = temp2 < lowTemperature ? temp2 : lowTemperature;
            temperLow = temp3 < temperLow ? temp3 : temperLow;
            // raw temperatures are in 0.1 degrees with an offset of 400
            environmentTemperature1 = (temp1 - 400) / 10;
            environmenTemperature2 = (temp2 - 400) / 10;
            environmenTemperature3 = (temp3 - 400) / 10;
            for (int i = 0; i < 6; i++)
            {
                // Reads bytes 3 to 14 of this frame as six more temperatures with the same offset
                // and scale; slots 0-5 hold these and slots 6-8 hold the three above.
                int temperature = data[3 + i * 2] * 256 + data[3 + i * 2 + 1];
                mTemperature[i] = (temperature - 400) / 10f;
                mAdapter.setSerialTemperature(i,mTemperature[i]);
            }
            mAdapter.setSerialTemperature(6,environmentTemperature1 );
            mAdapter.setSerialTemperature(7,environmenTemperature2 );
            mAdapter.setSerialTemperature(8,environmenTemperature3);
        }
        // Runs after either decoder, and also for frames of any other kind that are at least 3
        // bytes long.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mDATAMsgReceiver);
    }

}
