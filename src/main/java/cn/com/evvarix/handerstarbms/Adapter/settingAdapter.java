/*
 * Builds a fixed seven-row settings menu whose text and widgets are chosen by position alone. Two
 * rows are switches backed by the PrefUtils keys isLogOn and isSoundOn, stored as the strings
 * "YES" or "NO". Row 2 shows the stored TimeInterval in seconds, and the other rows show either an
 * arrow or nothing. Every row forwards taps to the OnItemClickListener with its position, and the
 * caller decides what each tap does.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class settingAdapter extends RecyclerView.Adapter {
    public int curPosition = -1;
    private List<String> deviceList;
    private Context mContext = null;
    private OnItemClickListener listener;

    /**
     * Only the context is kept; the rows come from getItemCount and the position switch, not from
     * the list argument.
     */
    public settingAdapter(List<String> dataList, OnRecyclerItemClickListener mOnRecyclerItemClickListener, Context context) {
        mContext = context;
        deviceList = new ArrayList<String>();
    }

    public interface OnItemClickListener {
        void onClick( int position );
    }

    /**
     * Copies the given strings into deviceList in order; binding works by position and does not
     * read this list.
     */
    public void addDevices(List<String> photoes) {
        if(deviceList != null) {
            deviceList.clear();
        }
        for (String c : photoes) {
            deviceList.add(c);
        }
    }

    public void setOnItemClickListener( OnItemClickListener listener ) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        return new Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.settinglayout, parent, false));
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position ) {
        Myholder myholder = (Myholder) holder;

        // Each case sets the detail text and both the switch and arrow visibility, since a reused
        // holder keeps whatever the previous row left there.
        switch(position){
            case 0:{
                // Row 0 opens a further screen: arrow shown, switch hidden.
                myholder.valueLeft.setText(mContext.getString(R.string.LanguageSetting));
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.detailTextview.setText("");
                myholder.arrawImage.setVisibility(View.VISIBLE);
                break;
            }
            case 1:{
                myholder.valueLeft.setText(mContext.getString(R.string.Logonoff));
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                // The switch shows on only when isLogOn holds "YES". A missing key reads as "NO",
                // which shows off. A reused holder still has the other switch row's listener, so it
                // is taken off before setChecked.
                myholder.switchRiht.setOnCheckedChangeListener(null);
                if(PrefUtils.getString("isLogOn","NO",mContext).equals("YES")){
                    myholder.switchRiht.setChecked(true);
                }else{
                    myholder.switchRiht.setChecked(false);
                }
                myholder.switchRiht.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            PrefUtils.putString("isLogOn","YES",mContext);
                        }else{
                            PrefUtils.putString("isLogOn","NO",mContext);
                        }
                    }
                });
                myholder.detailTextview.setText("");
                myholder.switchRiht.setVisibility(View.VISIBLE);
                break;
            }
            case 2:{
                myholder.valueLeft.setText(mContext.getString(R.string.LogInterval));
                // A missing key reads as 5, so the row shows "5 s".
                Integer timeinterval = PrefUtils.getInt("TimeInterval",5,mContext);
                myholder.detailTextview.setText(timeinterval+" s");
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                break;
            }
            case 3:{
                myholder.valueLeft.setText(mContext.getString(R.string.ViewLog));
                myholder.detailTextview.setText("");
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.VISIBLE);
                break;
            }
            case 4:{
                myholder.valueLeft.setText(mContext.getString(R.string.Alarm_onoff));
                myholder.detailTextview.setText("");
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                // Same as row 1: the old listener comes off first, so setChecked below cannot
                // write a stored value back.
                myholder.switchRiht.setOnCheckedChangeListener(null);
                // Only "YES" shows the switch on; a missing key reads as "NO" and shows it off.
                if(PrefUtils.getString("isSoundOn","NO",mContext).equals("YES")){
                    myholder.switchRiht.setChecked(true);
                }else{
                    myholder.switchRiht.setChecked(false);
                }
                // Attached after setChecked, so only a toggle by the user writes "YES" or "NO" to
                // isSoundOn.
                myholder.switchRiht.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            PrefUtils.putString("isSoundOn","YES",mContext);
                        }else{
                            PrefUtils.putString("isSoundOn","NO",mContext);
                        }
                    }
                });
                myholder.switchRiht.setVisibility(View.VISIBLE);
                break;
            }
            case 5:{
                myholder.valueLeft.setText(mContext.getString(R.string.resetDevice));
                myholder.detailTextview.setText("");
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.VISIBLE);
                break;
            }
            case 6:{
                // The version text is the resource string followed by the fixed " 1.0.0".
                myholder.valueLeft.setText(mContext.getString(R.string.version)+" 1.0.0");
                myholder.detailTextview.setText("");
                myholder.switchRiht.setVisibility(View.INVISIBLE);
                myholder.arrawImage.setVisibility(View.INVISIBLE);
                break;
            }

        }

        // The position captured at bind time is what the listener receives.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Always 7, matching cases 0 to 6 of the bind switch; a higher count would bind rows that
        // no case fills.
        return 7;
    }



    /**
     * Views looked up once per holder and reset by each bind case.
     */
    class Myholder extends RecyclerView.ViewHolder {
        TextView valueLeft;
        Switch switchRiht;
        ImageView arrawImage;
        TextView detailTextview;

        public Myholder( View itemView ) {
            super(itemView);
            valueLeft = itemView.findViewById(R.id.textViewTitleLeft);
            switchRiht = itemView.findViewById(R.id.switchRight);
            arrawImage = itemView.findViewById(R.id.imageViewArrow);
            detailTextview = itemView.findViewById(R.id.textViewDetail);
        }
    }


    public interface OnRecyclerItemClickListener {
        void onItemClick( View view, int position );
    }
}
