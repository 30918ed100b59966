/*
 * Shows alarm rows whose labels come from the list given to addDevices and whose states come from
 * colValue, a 100-slot string array filled by setColValue. A state of "0" draws a green icon and
 * any other value draws a red one, but only for the first 35 positions; every later position is
 * green. Which state slot a row reads depends on the label count: below 19 labels it is 22 slots
 * after the row, otherwise it is the row itself, and brief mode narrows that case to six fixed
 * entries. Taps pass the row position to the OnItemClickListener.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

public class alarmAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    /**
     * Slots are compared with equals when bound, so any slot a row reads must be set first;
     * clearData fills all 100 with "0".
     */
    public String[] colValue = new String[100];
    private List<String> deviceList = new ArrayList<>();
    private Context mContext = null;
    private OnItemClickListener listener;
    public Boolean isBriefMode = false;

    /**
     * Only the context is kept; labels arrive later through addDevices.
     */
    public alarmAdapter(List<String> dataList, OnRecyclerItemClickListener mOnRecyclerItemClickListener, Context context) {
        mContext = context;
    }

    public void setColValue(int position, String data) {
        colValue[position] = data;
    }

    /**
     * Replaces the labels with the given items in order; no change notification is sent, so the
     * caller must refresh the list itself.
     */
    public void addDevices(List<String> photoes) {
        if (deviceList != null) {
            deviceList.clear();
        }
        for (String c : photoes) {
            deviceList.add(c);
        }
    }

    public void clearData() {
        for (int i = 0; i < 100; i++) {
            colValue[i] = "0";
        }
    }

    public void setBriefmode(Boolean mode){
        isBriefMode = mode;
    }

    public interface OnItemClickListener {
        void onClick( int position );
    }

    public void setOnItemClickListener( OnItemClickListener listener ) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarmlayout, parent, false));
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position ) {
        Myholder myholder = (Myholder) holder;
        String valueLeft;
        String unitLeft;


        if (deviceList.size() < 19) {
            valueLeft = deviceList.get(position);
            // Short lists read their state 22 slots ahead: row 0 shows colValue[22] and row 3
            // shows colValue[25].
            unitLeft = colValue[position + 22];
        } else {
            int curpositon = position;
            // Brief mode shows only a subset of the alarm entries
            if (isBriefMode) {
                // Brief rows 0 to 5 map to entries 0, 1, 3, 11, 12 and 21; for example row 3 shows
                // label 11 and colValue[11].
                switch (position) {
                    case 0:
                        curpositon = 0;
                        break;
                    case 1:
                        curpositon = 1;
                        break;
                    case 2:
                        curpositon = 3;
                        break;
                    case 3:
                        curpositon = 11;
                        break;
                    case 4:
                        curpositon = 12;
                        break;
                    case 5:
                        curpositon = 21;
                        break;
                }
            }
            valueLeft = deviceList.get(curpositon);
            unitLeft = colValue[curpositon];
        }

        // Positions 35 and beyond always draw green, whatever their state text says.
        if(position < 35) {
            if (unitLeft.equals("0")) {
                myholder.iconLeft.setImageResource(R.drawable.green);
            } else {
                myholder.iconLeft.setImageResource(R.drawable.red);
            }
        }else{
            myholder.iconLeft.setImageResource(R.drawable.green);
        }

        myholder.valueLeft.setText(valueLeft);
        myholder.unitLeft.setText(unitLeft);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    // The position captured at bind time is what the listener receives.
                    listener.onClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // With fewer than 19 labels, brief mode reports the first 11 rows, or all labels when
        // fewer are loaded.
        if (deviceList.size() < 19) {
            if (isBriefMode) {
                return Math.min(11, deviceList.size());
            }
            return deviceList.size();
        }
        // Six rows, matching the six cases mapped in onBindViewHolder.
        if (isBriefMode) {
            return 6;
        }

        return deviceList.size();
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView valueRight;
        TextView unitRight;
        TextView unitLeft;
        TextView valueLeft;
        ImageView iconLeft;
        ImageView iconRight;

        /**
         * Only the left label, the middle value and the left icon are looked up; the other view
         * fields stay null.
         */
        public Myholder( View itemView ) {
            super(itemView);
            valueLeft = itemView.findViewById(R.id.valueLeft);
            unitLeft = itemView.findViewById(R.id.valueMiddle);
            iconLeft = itemView.findViewById(R.id.imageViewIconLeft);
        }
    }


    public interface OnRecyclerItemClickListener {
        void onItemClick( View view, int position );
    }
}
