/*
 * Lists BleStatus entries by name and marks each connected one with "Connected". The adapter keeps
 * the list reference it was given in the constructor or addDevices, so both binding and getItem
 * read that same list. A tap forwards the row position to the OnItemClickListener, and getItem
 * turns that position back into its device.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Bluetooth.BleStatus;
import cn.com.evvarix.handerstarbms.R;

import java.util.List;

public class deviceAdapter extends RecyclerView.Adapter {
    private List<BleStatus> deviceList;
    private OnItemClickListener listener;
    /**
     * Set to the position of the last connected row bound; it is never reset, so it keeps its old
     * value when no row is connected.
     */
    public int curPosition = -1;

    public deviceAdapter(List<BleStatus> dataList) {
        this.deviceList = dataList;
    }

    public interface OnItemClickListener {
        void onClick( int position );
    }

    public void addDevices(List<BleStatus> list) {
        // Swaps in the new list reference and redraws every row.
        deviceList = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener( OnItemClickListener listener ) {
        this.listener = listener;
    }

    /** The device a row shows: the position of a tap is a row of the list given last. */
    public BleStatus getItem(int position) {
        // Throws for a position outside the current list, as List.get does.
        return deviceList.get(position);
    }

    public void changeItem() {
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.devicelistlayout, parent, false));
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        // Holders are marked not recyclable, so a bound row view is not reused for another
        // position.
        holder.setIsRecyclable(false);
        Myholder myholder = (Myholder) holder;
        String subjectTitle = deviceList.get(position).getBleName();
        myholder.subjectTitle.setText(subjectTitle);

        if (deviceList.get(position).isConnect()) {

            myholder.tv_battery.setText("Connected");
            curPosition = position;

        } else {
            myholder.tv_battery.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // The position captured when the row was bound is what the listener receives.
                    listener.onClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list reads as zero rows.
        if (deviceList != null) {
            return deviceList.size();
        }
        return 0;
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView subjectTitle;
        TextView tv_battery;

        public Myholder( View itemView ) {
            super(itemView);
            subjectTitle = itemView.findViewById(R.id.textViewTitleLeft);
            tv_battery = itemView.findViewById(R.id.tv_battery);
        }
    }


    public interface OnRecyclerItemClickListener {
        void onItemClick( View view, int position );
    }
}
