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

/**
 * Protection record rows. The list holds three counts per protection kind, in the order first,
 * second, third protection, kind after kind; each row shows the kind's number and its three
 * counts. A trailing group of fewer than three values is not shown.
 */
public class thirdProtectionAdapter extends RecyclerView.Adapter {
    private static final int VALUES_PER_ROW = 3;
    private List<String> deviceList = new ArrayList<>();

    /**
     * Rows come only through addDevices, as in the other adapters. Nothing here is kept: rows are
     * not tapped, and the only caller passes no listener.
     */
    public thirdProtectionAdapter(List<String> dataList, OnRecyclerItemClickListener mOnRecyclerItemClickListener, Context context) {
    }

    /**
     * Replaces the rows with copies of the given values, so the sender's list is never changed
     * here. notifyDataSetChanged is left to the caller.
     */
    public void addDevices(List<String> list) {
        deviceList.clear();
        if (list != null) {
            for (Object o : list) {
                deviceList.add(String.valueOf(o));
            }
        }
    }

    public void clearData() {
        deviceList.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.third_protection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Myholder myholder = (Myholder) holder;
        int start = position * VALUES_PER_ROW;
        myholder.nameTv.setText(String.valueOf(position + 1));
        myholder.firstTv.setText(deviceList.get(start));
        myholder.secondTv.setText(deviceList.get(start + 1));
        myholder.thirdTv.setText(deviceList.get(start + 2));
    }

    @Override
    public int getItemCount() {
        return deviceList.size() / VALUES_PER_ROW;
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView firstTv;
        TextView secondTv;
        TextView thirdTv;

        public Myholder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.textViewProtectionName);
            firstTv = itemView.findViewById(R.id.textViewProtectionFirst);
            secondTv = itemView.findViewById(R.id.textViewProtectionSecond);
            thirdTv = itemView.findViewById(R.id.textViewProtectionThird);
        }
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }
}
