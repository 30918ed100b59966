/*
 * Decodes the same BMS hex frames as ProtectRecordsActivity, but as a fragment of NewMainActivity
 * with a single-column list. onCreateView inflates the view, builds the adapter in initView and
 * registers a receiver for "com.handerstarBMS.DATA"; onDestroyView unregisters it through the
 * cached host activity. Data frames go to updateUI, which fills the voltage, balance and
 * temperature slots and also stores charge and discharge current and capacities in fields.
 * Connection changes update NewMainActivity.isConnected, and each connect resets the host's
 * sendCount and receieveCount.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.NewCellAdapter;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.utility.Utils;

public class ProtectRecordsFragment extends Fragment
{
    /**
     * Root view from onCreateView; initView finds every child through it, so it must be assigned
     * before initView runs.
     */
    private View view;
    private int[] serialVoltage = new int[32];
    private int[] serialBalance = new int[32];
    private float environmentTemperature1;
    private float environmenTemperature2;
    private float environmenTemperature3;

    private NewCellAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * A new receiver is created and registered in each onCreateView, and each one is matched by
     * the unregister in onDestroyView.
     */
    private DATAMsgReceiver BLEReceiever;

    private TextView tv_dsg;
    private TextView tv_chg;
    private TextView tv_time;
    private ImageView tv_chg_img;
    private ImageView tv_dsg_img;
    private float[] temperatureSensor = new float[6];

    /**
     * Full and available capacity, each a raw word multiplied by 100; a raw 50 gives 5000.
     */
    private int fullCapicity;
    private float availableCapicity;
    /**
     * Charge and discharge current in units of 0.1; a raw 125 gives 12.5. These are kept in fields
     * and not written to any view here.
     */
    float currentChg;
    float currentDsg;
    private NewMainActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view=inflater.inflate(R.layout.fragment_protect_records,container,false);
        initView();
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // Registered on the host activity rather than on the fragment, which is why it is
        // unregistered through mActivity.
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Skips the unregister when initView found no host activity.
        if (mActivity != null) mActivity.unregisterReceiver(BLEReceiever);
    }

    private void initView()
    {
        // The cast requires the host to be NewMainActivity. The cached reference is used for the
        // adapter, the connection counters and unregistering.
        mActivity=(NewMainActivity) getActivity();
        recyclerView = view.findViewById(R.id.recycler_view);

        view.findViewById(R.id.disconnect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");
                // Only requests a disconnect; the list is cleared when the resulting DISCONNECT
                // status broadcast arrives.
                getActivity().sendBroadcast(intent);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // LinearLayoutManager shows one cell per row, unlike the two-column grid in
        // ProtectRecordsActivity.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        adapter=new NewCellAdapter(mActivity);
        recyclerView.setAdapter(adapter);
        // Gives each of the 32 cells a zeroed row before the first frame; the receiver repeats
        // this reset on disconnect.
        for (int i = 0; i < 32; i++)
        {
            adapter.setSerialVoltage(i, "0");
            adapter.setBalance(i, 0);
            adapter.setSerialTemperature(i, 0);
        }
    }

    private class DATAMsgReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String type = intent.getStringExtra("TYPE");
                if (type.equals("DID_UPDATE_DATA"))
                {
                    String dataString = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + dataString);
                    adapter.setconunt();
                    updateUI(dataString);
                }
                if (type.equals("CONNECT_STATUS_CHANGED"))
                {
                    String connectStatus = intent.getStringExtra("STATUS");
                    // Any exception raised while handling the status is caught and dropped, so it
                    // does not propagate out of onReceive.
                    try {
                        if (!connectStatus.isEmpty() && connectStatus.equals("CONNECTED"))
                        {
                            connectStatus = intent.getStringExtra("NAME");
                            NewMainActivity.isConnected = true;
                            // Resets the host's send and receive counters each time a connection
                            // is reported.
                            mActivity.sendCount=-1;
                            mActivity.receieveCount=0;
                        }
                        if(!connectStatus.isEmpty() && connectStatus.equals("DISCONNECT"))
                        {
                            adapter.setconunt2();
                            Log.e("ble",  "device disconnected");
                            NewMainActivity.isConnected = false;
                            for (int i = 0; i < 32; i++)
                            {
                                adapter.setSerialVoltage(i, "0");
                                adapter.setBalance(i, 0);
                                adapter.setSerialTemperature(i,0);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {}
                }

            }
        }
    }
    /**
     * Uses the same decoder as the activity. Bytes are widened to 0..255, frames under 3 bytes are
     * dropped, and byte 2 selects either the 0x4C voltage frame or the 0x32 frame.
     */
    private void updateUI(String hexData)
    {
        Log.e("HOME", hexData);
        byte[] buffer = Utils.hexToBytes(hexData);
        Log.e("Main", "received：" + "Len:" + hexData.length() + " [" + hexData + "]");
        int[] data = new int[buffer.length];
        for (int i = 0; i < buffer.length; i++)
        {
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
                // Cell i takes byte 3+2i (high) and 4+2i (low); for example, 0x0D, 0x05 gives
                // 13*256+5 = 3333.
                serialVoltage[i] = ((data[3 + i * 2] & 0xFF) * 256 + data[3 + i * 2 + 1]);
                adapter.setSerialVoltage(i, String.valueOf(serialVoltage[i]));
            }
        }

        // balance, current, capacity and temperature frame
        if (data.length > 52 & data[2] == 0x32)
        {
            Log.e("data", "data32");
            int balanceLow = data[49] * 256 + data[50];
            int balanceHigh = data[51] * 256 + data[52];
            float temp1 = data[15] * 256 + data[16];
            float temp2 = data[17] * 256 + data[18];
            float temp3 = data[19] * 256 + data[20];
            float higtTemperature = temp1 > temp2 ? temp1 : temp2;
            higtTemperature = temp3 > higtTemperature ? temp3 : higtTemperature;
            float lowTemperature = temp1 < temp2 ? temp1 : temp2;
            lowTemperature = temp3 < lowTemperature ? temp3 : lowTemperature;
            // Current words sit at bytes 27-28 (charge) and 29-30 (discharge); bytes 0x00, 0x7D
            // give 125/10 = 12.5.
            currentChg=(data[27]*256+data[28])/10f;
            currentDsg=(data[29]*256+data[30])/10f;
            // Capacity words sit at bytes 37-38 (full) and 35-36 (available), each scaled by 100;
            // bytes 0x00, 0x32 give 5000.
            fullCapicity=(data[37]*256+data[38])*100;
            availableCapicity=(data[35]*256+data[36])*100;

            // one bit per cell: low word for cells 0-15, high word for cells 16-31
            int serialVal = 1;
            for (int i = 0; i < 16; i++)
            {
                // Bit i of balanceLow flags cell i and bit i of balanceHigh flags cell i+16; a
                // balanceHigh of 0x8000 flags only cell 31.
                if ((balanceLow & serialVal) > 0)
                {
                    serialBalance[i] = 1;
                }
                else
                {
                    serialBalance[i] = 0;
                }
                adapter.setBalance(i,serialBalance[i]);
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
                adapter.setBalance(i+16,serialBalance[i+16]);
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
                // Slots 0-5 come from bytes 3-14 of this frame, and slots 6-8 come from the three
                // temperatures above at bytes 15-20.
                int temperature = data[3 + i * 2] * 256 + data[3 + i * 2 + 1];
                temperatureSensor[i] = (temperature - 400) / 10f;
                adapter.setSerialTemperature(i,temperatureSensor[i]);
            }
            adapter.setSerialTemperature(6,environmentTemperature1 );
            adapter.setSerialTemperature(7,environmenTemperature2 );
            adapter.setSerialTemperature(8,environmenTemperature3);
        }

        // Refreshes the whole list after any frame of 3 or more bytes, including kinds that
        // neither decoder handles.
        adapter.notifyDataSetChanged();
    }

}
