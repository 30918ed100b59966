/*
 * Lays out battery cells two per row. getItemCount scans all 32 raw slots, keeps those below 61000
 * mV and compacts their labels, voltage text and balance flags into the finalserial arrays.
 * onBindViewHolder then reads entries 2n and 2n+1 for row n, so the count must run before binding.
 * The row count is half the kept cells, rounded up, and a missing right cell shows blank.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class cellAdapter extends RecyclerView.Adapter {
    private Context mContext = null;
    /**
     * All 32 slots are parsed on every count, so each must hold an integer string first, or
     * Integer.valueOf throws.
     */
    private String[] serialVoltage = new String[32];
    private int[] serialBalance = new int[32];
    private float[] serialTemperature = new float[32];
    private String[] finalserialVoltageValue = new String[32];
    /**
     * Parallel to the compacted voltage arrays: entry k is the balance flag of the k-th kept cell.
     */
    private int[] finalserialBalance = new int[32];
    private String[] finalserialVoltageCount = new String[32];
    private int serialCount;
    private int maxVoltage;
    private int minVoltage;
    private int diff;
    private List<String> deviceList;

    /**
     * Only the context is kept; it is needed later to read the balance text resources.
     */
    public cellAdapter(List<String> dataList, OnRecyclerItemClickListener mOnRecyclerItemClickListener, Context context) {
        mContext = context;
        deviceList = new ArrayList<String>();
    }

    public interface OnItemClickListener {
        void onClick( int position );
    }

    public void setBalance(int position, int value) {
        serialBalance[position] = value;
    }

    public void setSerialVoltage(int position, String data) {
        serialVoltage[position] = data;
    }

    public void setSerialTemperature(int position, float value) {
        serialTemperature[position] = value;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.strandlayout, parent, false));
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position ) {
        Myholder myholder = (Myholder) holder;
        // Each row shows two cells side by side
        String voltageLeft = finalserialVoltageCount[position * 2];
        String textviewStatusLeft = finalserialVoltageValue[position * 2];

        // The right side of row n reads compacted index 2n+1, left empty past the last cell.
        String voltageRight = finalserialVoltageCount[position * 2 + 1];
        String textviewStatusRight = finalserialVoltageValue[position * 2 + 1];

        String balancestringRight = mContext.getString(R.string.Balancing);

        // A flag of 0 shows the Unbalance text; any other value keeps the Balancing text.
        if (finalserialBalance[position * 2 + 1] == 0) {
            balancestringRight = mContext.getString(R.string.Unbalance);
        }
        String balancestringLeft = mContext.getString(R.string.Balancing);

        if (finalserialBalance[position * 2] == 0) {
            balancestringLeft = mContext.getString(R.string.Unbalance);
        }
        // With an odd cell count the last row has no right cell; its slot may still hold one
        // from an earlier scan.
        if (position * 2 + 1 >= serialCount) {
            voltageRight = textviewStatusRight = balancestringRight = "";
        }

        myholder.textviewStatusLeft.setText(textviewStatusLeft);
        // The voltageLeft view shows the balance text, valueLeft shows the cell label and
        // textviewStatusLeft shows the voltage.
        myholder.voltageLeft.setText(balancestringLeft);
        myholder.valueLeft.setText(voltageLeft);

        myholder.voltageRight.setText(balancestringRight);
        myholder.textviewStatusRight.setText(textviewStatusRight);
        myholder.valueRight.setText(voltageRight);

    }

    @Override
    public int getItemCount() {

        // Reset on every call, so each count describes only the current slot values.
        serialCount = 0;
        minVoltage = 9999;
        maxVoltage = 0;

        // Cells reporting 61000 mV or more are treated as absent and skipped
        for (int i = 0; i < 32; i++) {
            if (Integer.valueOf(serialVoltage[i]) < 61000) {
                finalserialVoltageCount[serialCount] = " " + (i + 1);
                // The voltage text gets a "mV" suffix followed by two spaces.
                finalserialVoltageValue[serialCount] = serialVoltage[i] + "mV  ";
                finalserialBalance[serialCount] = serialBalance[i];
                int cellmv = Integer.valueOf(serialVoltage[i]);
                if (cellmv > maxVoltage) {
                    maxVoltage = cellmv;
                }
                if (cellmv < minVoltage) {
                    minVoltage = cellmv;
                }
                serialCount++;
            }
        }

        // Example: kept cells at 3300, 3350 and 3280 give max 3350, min 3280 and diff 70.
        diff = maxVoltage - minVoltage;

        // Example: 5 kept cells give 5 / 2 + 1 = 3 rows, the last holding only cell index 4 on the
        // left; 4 cells give 2 full rows.
        if (serialCount % 2 == 0) {
            return serialCount / 2;
        } else {
            return serialCount / 2 + 1;
        }
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView voltageLeft;
        TextView textviewStatusLeft;
        TextView valueLeft;
        TextView voltageRight;
        TextView textviewStatusRight;
        TextView valueRight;

        public Myholder( View itemView ) {
            super(itemView);
            voltageLeft = itemView.findViewById(R.id.voltageLeft);
            textviewStatusLeft = itemView.findViewById(R.id.textviewStatusLeft);
            valueLeft = itemView.findViewById(R.id.valueLeft);
            voltageRight = itemView.findViewById(R.id.voltageRight);
            textviewStatusRight = itemView.findViewById(R.id.textviewStatusRight);
            valueRight = itemView.findViewById(R.id.valueRight);
        }
    }


    public interface OnRecyclerItemClickListener {
        void onItemClick( View view, int position );
    }
}
