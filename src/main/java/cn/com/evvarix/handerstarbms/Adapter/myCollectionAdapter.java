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
 * Summary rows: a name from the list given to addDevices and, beside it, the value set for the
 * same position with setColValue. Values are kept by position, so they survive a change of names.
 */
public class myCollectionAdapter extends RecyclerView.Adapter {
    /**
     * Value slots by row; a slot never set shows as empty.
     */
    private String[] colValue = new String[32];
    private List<String> deviceList = new ArrayList<>();
    private Context mContext = null;
    private OnRecyclerItemClickListener listener;

    /**
     * dataList may be null; its names, if any, are copied.
     */
    public myCollectionAdapter(List<String> dataList, OnRecyclerItemClickListener mOnRecyclerItemClickListener, Context context) {
        mContext = context;
        listener = mOnRecyclerItemClickListener;
        if (dataList != null) {
            deviceList.addAll(dataList);
        }
    }

    /**
     * Replaces the names with copies of the given ones (the caller's list, which may be fixed-size,
     * is never changed) and redraws.
     */
    public void addDevices(List<String> list) {
        deviceList.clear();
        if (list != null) {
            deviceList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the value of one row; the caller redraws with notifyDataSetChanged.
     */
    public void setColValue(int position, String data) {
        colValue[position] = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Myholder myholder = (Myholder) holder;
        myholder.nameTv.setText(deviceList.get(position));
        myholder.valueTv.setText(colValue[position]);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    class Myholder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView valueTv;

        public Myholder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.textViewCollectionName);
            valueTv = itemView.findViewById(R.id.textViewCollectionValue);
        }
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View view, int position);
    }
}
