/*
 * Holds raw per-cell voltage strings set by slot index and lists, one per row, only the cells
 * whose value is below 61000 mV, each labelled with its 1-based slot number. getItemCount rebuilds
 * the compacted label and value arrays every time it runs, and onBindViewHolder only reads them,
 * so binding relies on the count having been taken first. The count field limits the scan to the
 * first 32 or the first 4 slots, chosen by setconunt or setconunt2.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

public class NewCellAdapter extends RecyclerView.Adapter {
    private Context mContext = null;
    /**
     * Every slot the scan reaches must hold an integer string before the count is asked for, since
     * Integer.valueOf throws on null or non-numeric text.
     */
    private String[] serialVoltage = new String[32];
    private int[] serialBalance = new int[32];
    private float[] serialTemperature = new float[32];
    private String[] finalserialVoltageCount = new String[32];
    private String[] finalserialVoltageValue = new String[32];
    private int serialCount;
    private int maxVoltage;
    private int minVoltage;
    private int diff;
    private int count=32;

    public NewCellAdapter(Context context) {
        mContext = context;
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

    /**
     * Both setters change how many raw slots getItemCount scans and then ask the list to redraw,
     * which reruns that scan.
     */
    public void setconunt(){
        count=32;
        notifyDataSetChanged();
    }

    public void setconunt2(){
        count=4;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_layout, parent, false));
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position ) {
        Myholder myholder = (Myholder) holder;
        // The position indexes the compacted arrays, not the raw slots: with slot 1 at 65000 and
        // slots 0 and 2 below 61000, row 1 shows "Cell  3".
        String voltageLeft = finalserialVoltageCount[position];
        String textviewStatusLeft = finalserialVoltageValue[position];

        myholder.cell_value1.setText(textviewStatusLeft);
        myholder.cell_title1.setText("Cell "+voltageLeft);

    }

    @Override
    public int getItemCount() {

        serialCount = 0;
        minVoltage = 9999;
        maxVoltage = 0;

        // Cells reporting 61000 mV or more are treated as absent and skipped
        for (int i = 0; i <count; i++) {
            if (Integer.valueOf(serialVoltage[i]) < 61000) {
                finalserialVoltageCount[serialCount] = " " + (i + 1);
                finalserialVoltageValue[serialCount] = serialVoltage[i] + "mv";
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

        // With no cell below 61000 the extremes keep their start values, so diff comes out 0 -
        // 9999 = -9999.
        diff = maxVoltage - minVoltage;

        return serialCount;
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView cell_title1;
        TextView cell_value1;

        public Myholder( View itemView ) {
            super(itemView);
            cell_title1=itemView.findViewById(R.id.cell_title1);
            cell_value1=itemView.findViewById(R.id.cell_value1);
        }
    }
}
