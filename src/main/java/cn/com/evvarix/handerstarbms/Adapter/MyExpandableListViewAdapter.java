/*
 * Builds an expandable settings screen: each group row shows a name and an arrow, and each child
 * row is a form filled from values the caller loads through the set methods and from cached hex
 * blocks. Pressing a row's sync button checks the fields, scales them into 16-bit words, packs
 * them after a short header into a byte frame and broadcasts it as hex text with TYPE WRITECRC on
 * the com.handerstarBMS.BLE action. Input that fails the checks broadcasts ERRORFORMAT on
 * com.handerstarBMS.DATA instead. Toggle switches broadcast fixed command strings the same way.
 * Most syncs copy the words they do not edit from a cached read block so the whole block is
 * rewritten, then patch that cache so a rebuilt row shows what was sent. The caller loads caches
 * and values before rows are drawn or synced, and clearData resets them all.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.utility.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every child row is inflated anew on each getChildView call. All of its contents come from the
 * fields below at that moment, so updating a field and redrawing the list is enough to show the
 * new value.
 */
public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

    /**
     * This context inflates every row, resolves every label string and sends every broadcast. Each
     * intent also gets setPackage(mContext.getPackageName()), which limits delivery to receivers
     * in this app's own package.
     */
    private Context mContext = null;
    /**
     * One name per group. mItemList must hold one child list at each group index, because
     * getChildrenCount and getChild call mItemList.get(groupPosition) with no check.
     */
    private List<String> mGroupList = null;
    private List<List<String>> mItemList = null;
    /**
     * Thirteen rows of five raw words, one row for each of groups 5 to 17, with row =
     * groupPosition - 5. Columns 0 to 4 fill fields 1 to 5 of that group's form. Values stay in
     * device units and the view converts them for display: a temperature row holds tenths of a
     * degree plus 400.
     */
    private int[][] SafetySetting = new int[13][5];
    /**
     * The mode values are only ever tested as greater than zero, to set a switch's starting state.
     * The counts and times are shown unchanged in group 0's single-value children.
     */
    private int sleepMode, loopCount, batteryCapacity, fillTime, mosRelayMode, resistanceCount, resistanceValue, preChargeDischargeTime, serialCount, balanceMode, heatMode, coolMode;
    /**
     * Group 18 shows these after a cast to int, so any fraction is dropped from the displayed
     * text: 12.9 appears as 12.
     */
    private float chargeRefrenceCurrent, dischargeRefenceCurrent, chargeShortCurrent, dischargeShortCurrent;
    /**
     * These fill group 18's four disabled fields, so that group's sync sends them back unchanged
     * in the second half of its frame.
     */
    private int onetimePassword, permanentPassword, shortReserve, shortReserve2;
    /**
     * Cached read blocks kept as hex text. The first 6 characters (3 bytes) are a header, and each
     * following 4 characters is one big-endian word. Groups 1 to 4 and group 0's single-value
     * writes copy words from these blocks, and each of those syncs rewrites its block so a rebuilt
     * row shows the sent values.
     */
    String bleData46, bleData34, bleData45, bleData41, bleData47, bleData44, bleData42, bleData43;
    private boolean isReadSafteyData;
    private int totalSendFrame, startSendOneFrame;

    /**
     * Keeps the given list references rather than copies. The count and getter methods read them
     * on every call, so the two lists must stay aligned by group index.
     */
    public MyExpandableListViewAdapter(Context context, List<String> groupList, List<List<String>> itemList) {
        this.mContext = context;
        this.mGroupList = groupList;
        this.mItemList = itemList;
    }

    /**
     * Stores one raw word with no range check. settingIndex must be 0 to 12 (group 5 to 17) and
     * levelIndex 0 to 4, or the array access throws. Values are raw: a stored 650 in row 6 (group
     * 11) is shown as 25.0.
     */
    public void setSafteValue(int settingIndex, int levelIndex, int value) {
         SafetySetting[settingIndex][levelIndex] = value;
    }

    /**
     * Zeroes every displayed number and sets every cached block to the empty string. Groups 1 to 4
     * test for an empty cache before parsing it, so after this their fields keep the layout's own
     * text until setStringdata supplies new blocks.
     */
    public void clearData() {
        for (int i = 0; i < 13; i ++){
            for (int j = 0; j < 5; j++){
                SafetySetting[i][j] = 0;
            }
        }
        batteryCapacity = 0;
        loopCount = 0;
        fillTime = 0;
        resistanceCount = 0;
        resistanceValue = 0;
        preChargeDischargeTime = 0;
        serialCount = 0;
        sleepMode = 0;
        mosRelayMode = 0;
        balanceMode = 0;
        heatMode = 0;
        coolMode = 0;
        chargeRefrenceCurrent = 0;
        dischargeRefenceCurrent = 0;
        chargeShortCurrent = 0;
        dischargeShortCurrent = 0;
        onetimePassword  = 0;
        permanentPassword = 0;
        shortReserve = 0;
        shortReserve2 = 0;

        bleData47 = "";
        bleData46 = "";
        bleData45 = "";
        bleData44 = "";
        bleData42 = "";
        bleData41 = "";
        bleData34 = "";
        bleData43 = "";
    }

    /**
     * Replaces seven of the eight cached blocks. The parameter order (46, 34, 45, 41, 47, 44, 42)
     * differs from the field order, so callers must match it by position. bleData43 is not among
     * them and keeps whatever it last held.
     */
    public void setStringdata(String readbleData46, String readbleData34, String readbleData45, String readbleData41, String readbleData47, String readbleData44, String readbleData42){
        bleData34 = readbleData34;
        bleData41 = readbleData41;
        bleData42 = readbleData42;
        bleData44 = readbleData44;
        bleData45 = readbleData45;
        bleData46 = readbleData46;
        bleData47 = readbleData47;
    }

    /**
     * Loads the eight values that group 18 shows. The four currents are displayed truncated to
     * int. The two passwords and two reserves fill fields the user cannot edit.
     */
    public void setShort(float _chargeRefrenceCurrent, float _dischargeRefenceCurrent, float _chargeShortCurrent, float _dischargeShortCurrent, int _onetimePassword, int _permanentPassword, int shortRes, int shortRes2) {
        chargeRefrenceCurrent = _chargeRefrenceCurrent;
        dischargeRefenceCurrent = _dischargeRefenceCurrent;
        chargeShortCurrent = _chargeShortCurrent;
        dischargeShortCurrent = _dischargeShortCurrent;
        onetimePassword  = _onetimePassword;
        permanentPassword = _permanentPassword;
        shortReserve = shortRes;
        shortReserve2 = shortRes2;
    }

    /**
     * Each value sets one switch's starting state: sleep for group 1, heat for group 2, cool for
     * group 3, balance for group 4, and mosMode for the relay switch in group 0 child 1. Any value
     * above zero means on.
     */
    public void setMode(int readsleepMode, int readbalanceMode, int readcoolMode, int readheatMode, int mosMode) {
        sleepMode = readsleepMode;
        balanceMode = readbalanceMode;
        coolMode = readcoolMode;
        heatMode = readheatMode;
        mosRelayMode = mosMode;
    }
    /**
     * Values for group 0 children 2, 6, 7 and 5. These are the four words that writePara rewrites
     * in the bleData46 block, at 0x231c, 0x231d, 0x231e and 0x231f.
     */
    public void set46(int readserialCount, int readresistanceValue, int readresistanceCount, int readpreChargeDischargeTime) {
        serialCount = readserialCount;
        resistanceValue = readresistanceValue;
        resistanceCount = readresistanceCount;
        preChargeDischargeTime = readpreChargeDischargeTime;
    }
    /**
     * Values for group 0 children 3 and 4. Child 3 shows batteryCapacity as given, but its sync
     * sends ten times the typed number, so the shown number and the written word differ by that
     * factor.
     */
    public void set45(int readbatteryCapacity, int readloopCount) {
        batteryCapacity = readbatteryCapacity;
        loopCount = readloopCount;
    }
    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if mItemList has no entry at groupPosition. An empty child list gives zero
        // children, and the group then expands to nothing.
        return mItemList.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mItemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is returned, so children at the same index in different groups
        // get the same id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    //加载group，也就是一级标签的布局，显示组名
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        // Group rows are recycled. A row is inflated, and its two views cached in a GroupHolder
        // tag, only when convertView is null. Otherwise the tag supplies the views, and the name
        // and arrow are reset on every call so a reused row never keeps another group's state.
        if(null == convertView){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expendlist_group,null);
            holder = new GroupHolder();
            holder.groupNameTv = (TextView) convertView.findViewById(R.id.groupname_tv);
            holder.groupImg = (ImageView) convertView.findViewById(R.id.group_img);
            convertView.setTag(holder);
        }else{
            holder = (GroupHolder) convertView.getTag();
        }
        // The arrow follows the expanded state: it points down when the group is open and right
        // when it is closed.
        if(isExpanded){
            holder.groupImg.setImageResource(R.drawable.ic_baseline_arrow_drop_down_24);
        }else{
            holder.groupImg.setImageResource(R.drawable.ic_baseline_arrow_right_24);
        }
        holder.groupNameTv.setText(mGroupList.get(groupPosition));
        return convertView;
    }
    //加载child，也就是一级标签中的布局
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is never used here. A fresh layout is inflated on each call and its
        // listeners are attached again, so every child reflects the adapter's current fields and
        // caches. Groups are tested in the order 0, 1, 2, 3, 18, 4, and any other group falls
        // through to the five-field threshold form at the end.
        final View view;
        if (groupPosition == 0) {
            // Child 0 only relabels four radio buttons. Nothing on this row reads or writes device
            // values.
            if(childPosition == 0) {
                view = LayoutInflater.from(mContext).inflate(R.layout.basicsetting_layout, null);
                ItemHolder itemHolder = new ItemHolder();
                itemHolder.radio1 = (RadioButton) view.findViewById(R.id.radioButtonBatteryternary);
                itemHolder.radio2 = (RadioButton) view.findViewById(R.id.radioButtonBatteryLi);
                itemHolder.radio3 = (RadioButton) view.findViewById(R.id.radioButtonRelayall);
                itemHolder.radio4 = (RadioButton) view.findViewById(R.id.radioButtonRelaysplit);
                itemHolder.radio1.setText(mContext.getString(R.string.MOS_same_port));
                itemHolder.radio2.setText(mContext.getString(R.string.MOS_split_port));
                itemHolder.radio3.setText(mContext.getString(R.string.Relay_same_port));
                itemHolder.radio4.setText(mContext.getString(R.string.Relay_split_port));
                Button syncButton = (Button) view.findViewById(R.id.buttonSync);

                // This sync button only opens a dialog with a single confirm item whose handler is
                // empty. Choosing the item closes the dialog and nothing is broadcast.
                syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String items[] = {mContext.getString(R.string.Confirm)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.not_availabele));

                        builder.setItems(items, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
                return view;
            }
            else if (childPosition == 1) {
                // Child 1 relabels two radio buttons and reuses the same do-nothing dialog for
                // sync. It adds the relay switch, the only control in group 0 that sends a
                // command.
                view = LayoutInflater.from(mContext).inflate(R.layout.batterysetting_layout, null);
                ItemHolder itemHolder = new ItemHolder();
                itemHolder.radio1 = (RadioButton) view.findViewById(R.id.radioButtonBatteryternary);
                itemHolder.radio2 = (RadioButton) view.findViewById(R.id.radioButtonBatteryLi);
                itemHolder.radio1.setText(mContext.getString(R.string.Battery_type_ternary_battery));
                itemHolder.radio2.setText(mContext.getString(R.string.Battery_type_lithium_iron_phosphate));
                Button syncButton = (Button) view.findViewById(R.id.buttonSync);
                syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String items[] = {mContext.getString(R.string.Confirm)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.not_availabele));

                        builder.setItems(items, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
                Switch mosRelaySwitch = (Switch) view.findViewById(R.id.switchMosRelay);
                // The checked state is set before the listener is attached. Drawing the row
                // therefore never sends a command; only a user toggle does.
                if(mosRelayMode>0){
                    mosRelaySwitch.setChecked(true);
                }else {
                    mosRelaySwitch.setChecked(false);
                }

                mosRelaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String cmd = null;
                        // The on and off strings differ only in their fourth byte, 02 against 03.
                        // The word after it, 0003 here, is what sets this switch apart from the
                        // switches in groups 1 to 4, which use 000a, 0006, 0007 and 0001.
                        if (isChecked) {
                            // perform some action based on toggle switch is ON state
                            cmd = "0106110200030000";

                        } else {
                            // perform some action based on toggle switch is OFF state
                            cmd = "0106110300030000";

                        }
                        // The command travels as hex text under DATA with TYPE WRITECRC. Like the
                        // built frames in this class, it ends in two zero bytes.
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITECRC");
                        intent.putExtra("DATA", cmd);
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                });
                return view;
            }
            else {
                // Children 2 and up share one layout with a title, a unit and a single value
                // field. The field is bound twice, in the holder and as a final local for the
                // click handler, and both names refer to the same EditText.
                view = LayoutInflater.from(mContext).inflate(R.layout.singvalueedit_layout, null);
                ItemHolder itemHolder = new ItemHolder();
                itemHolder.nameTv = (TextView) view.findViewById(R.id.titleLabel);
                itemHolder.unitTv = (TextView) view.findViewById(R.id.unitLabel1);
                itemHolder.valueEt = (EditText) view.findViewById(R.id.valueTextfield1);
                final EditText valueEditText = (EditText) view.findViewById(R.id.valueTextfield1);
                Button syncButton = (Button) view.findViewById(R.id.buttonSync);
                // Children 2 to 7 each write one word. Children 2, 5, 6 and 7 go to 0x231c,
                // 0x231f, 0x231d and 0x231e (the bleData46 block), and children 3 and 4 go to
                // 0x2318 and 0x2319 (the bleData45 block). Empty or non-integer text sends
                // ERRORFORMAT instead.
                syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("adapater", "sync" + childPosition);
                        String value = valueEditText.getText().toString();
                        // This check must come first, because each branch below calls
                        // Integer.valueOf, which throws on a decimal point, a sign or empty text.
                        if(!isUnsignedInteger(value)){
                            Intent intent = new Intent("com.handerstarBMS.DATA");
                            intent.putExtra("TYPE", "ERRORFORMAT");
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);
                            return;
                        }
                        // Each child writes one word through writePara, which chooses the cached
                        // block from the low address byte. A value of 16 becomes high byte 0 and
                        // low byte 16. Children above 7 match no branch, so their sync sends
                        // nothing.
                        if(childPosition == 2){
                            writePara(0x23, 0x1c, getHighByte(Integer.valueOf(value)),getLowByte(Integer.valueOf(value)));
                        }
                        if(childPosition == 3){
                            // Only this child scales before sending: 100 typed gives 1000, split
                            // into high byte 3 and low byte 232 (0x03E8). Typed values up to 6553
                            // fit the word after scaling.
                            writePara(0x23, 0x18, getHighByte(Integer.valueOf(value)*10), getLowByte(Integer.valueOf(value)*10));
                        }
                        if(childPosition == 4){
                            writePara(0x23, 0x19, getHighByte(Integer.valueOf(value)), getLowByte(Integer.valueOf(value)));
                        }
                        if(childPosition == 5){
                            writePara(0x23, 0x1f, getHighByte(Integer.valueOf(value)), getLowByte(Integer.valueOf(value)));
                        }
                        if(childPosition == 6){
                            writePara(0x23, 0x1d, getHighByte(Integer.valueOf(value)),getLowByte(Integer.valueOf(value)));
                        }
                        if(childPosition == 7){
                            writePara(0x23, 0x1e, getHighByte(Integer.valueOf(value)),getLowByte(Integer.valueOf(value)));
                        }
                    }
                });

                // Each child's title, unit and starting text come from the values loaded by set46
                // and set45. Children above 7 keep the layout's own text.
                if (childPosition == 2) {
                    itemHolder.nameTv.setText(mContext.getString(R.string.Strand_count));
                    itemHolder.unitTv.setText("");
                    itemHolder.valueEt.setText(String.valueOf(serialCount));
                }else if (childPosition == 3) {
                    itemHolder.nameTv.setText(mContext.getString(R.string.Battery_capicity));
                    itemHolder.unitTv.setText("Ah");
                    itemHolder.valueEt.setText(String.valueOf(batteryCapacity));
                }else if (childPosition == 4) {
                    itemHolder.nameTv.setText(mContext.getString(R.string.Recycle_count));
                    itemHolder.unitTv.setText("");
                    itemHolder.valueEt.setText(String.valueOf(loopCount));
                }else if (childPosition == 5) {
                    itemHolder.nameTv.setText(mContext.getString(R.string.Prefill_time));
                    itemHolder.unitTv.setText(mContext.getString(R.string.seconds));
                    itemHolder.valueEt.setText(String.valueOf(preChargeDischargeTime));
                }else if (childPosition == 6) {
                    itemHolder.nameTv.setText(mContext.getString(R.string.Sampling_resistance));
                    itemHolder.unitTv.setText("mΩ");
                    itemHolder.valueEt.setText(String.valueOf(resistanceValue));
                }else if (childPosition == 7) {
                    itemHolder.nameTv.setText(mContext.getString(R.string.Number_of_sampling_resistors));
                    itemHolder.unitTv.setText("");
                    itemHolder.valueEt.setText(String.valueOf(resistanceCount));
                }
                view.setTag(itemHolder);
                return view;
            }
        }

        // Group 1 edits the first seven words of the bleData44 block. Its sync writes eight words
        // from 0x2310, and the eighth is taken from the cache so it is resent unchanged.
        if (groupPosition == 1) {

            view = LayoutInflater.from(mContext).inflate(R.layout.function_layout, null);
            ItemHolder itemHolder = new ItemHolder();
            // getItemHolderElements fills and returns the very holder it is given, so itemHolder
            // and finalItemHolder name one object. The final name exists so the click listener can
            // capture it.
            itemHolder = getItemHolderElements(view, itemHolder);
            final ItemHolder finalItemHolder = itemHolder;
            final Switch functionSwitch = (Switch) view.findViewById(R.id.switchFunction);
            Button syncButton = (Button) view.findViewById(R.id.buttonSync);


            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fields 1 to 4 and 7 must be digit strings. Fields 5 and 6 may hold a decimal
                    // point or sign because they are sent in tenths. The hidden fields 8 and 9 go
                    // through isNumeric, which also accepts empty text.
                    if(isUnsignedInteger(finalItemHolder.valueTextfield1.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield2.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield3.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield4.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield5.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield6.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield7.getText().toString())
                            &&isNumeric(finalItemHolder.valueTextfield8.getText().toString())
                            &&isNumeric(finalItemHolder.valueTextfield9.getText().toString())){


                        int valueArray[] = new int[7];
                        valueArray[0] = Integer.parseInt(finalItemHolder.valueTextfield1.getText().toString());
                        valueArray[1] = Integer.parseInt(finalItemHolder.valueTextfield2.getText().toString());
                        valueArray[2] = Integer.parseInt(finalItemHolder.valueTextfield3.getText().toString());
                        valueArray[3] = Integer.parseInt(finalItemHolder.valueTextfield4.getText().toString());
                        // The current fields travel in tenths: '2.5' becomes 25. The cast
                        // truncates toward zero, so '2.57' also becomes 25.
                        valueArray[4] = (int)(Float.valueOf(finalItemHolder.valueTextfield5.getText().toString())*10);
                        valueArray[5] = (int)(Float.valueOf(finalItemHolder.valueTextfield6.getText().toString())*10);
                        valueArray[6] = Integer.parseInt(finalItemHolder.valueTextfield7.getText().toString());
                        Integer.parseInt(finalItemHolder.valueTextfield8.getText().toString());
                        Integer.parseInt(finalItemHolder.valueTextfield9.getText().toString());

                        // The frame is 25 bytes: 7 header bytes, 16 data bytes for 8 words, and 2
                        // trailing zero bytes. Byte 0 is 1 and byte 1 is 0x10. Bytes 2 and 3 hold
                        // the start address 0x2310, bytes 4 and 5 the word count 8, and byte 6 the
                        // data byte count 16.
                        byte[] byteValue = new byte[25];
                        byteValue[0] = 1;
                        byteValue[1] = (byte)0x10;
                        byteValue[2] = 0x23;
                        byteValue[3] = (byte)0x10;
                        byteValue[4] = 0;
                        byteValue[5] = 8;
                        byteValue[6] = 16;

                        // The cached block must hold at least 19 bytes (38 hex characters). The
                        // copy reads bytes 3 to 18, its first eight words, and the rebuilt string
                        // resumes at character 38.
                        byte[] originalvalue = Utils.hexToBytes(bleData44);
                        String lastValue = bleData44.substring(0,6);

                        // All eight cached words are copied in before any field is written. Any
                        // word not overwritten below, here the eighth, is therefore sent with its
                        // last read value.
                        for (int i = 0; i<16; i++) {
                            byteValue[i+7] = originalvalue[i+3];
                        }

                        // Each field fills one big-endian word in order, from field 1 at bytes 7
                        // and 8 to field 7 at bytes 19 and 20. For example, 3300 becomes 12 and
                        // 228 (0x0CE4).
                        byteValue[7] = (byte)getHighByte(valueArray[0]);
                        byteValue[8] = (byte)getLowByte(valueArray[0]);
                        byteValue[9] = (byte)getHighByte(valueArray[1]);
                        byteValue[10] = (byte)getLowByte(valueArray[1]);
                        byteValue[11] = (byte)getHighByte(valueArray[2]);
                        byteValue[12] = (byte)getLowByte(valueArray[2]);
                        byteValue[13] = (byte)getHighByte(valueArray[3]);
                        byteValue[14] = (byte)getLowByte(valueArray[3]);
                        byteValue[15] = (byte)getHighByte(valueArray[4]);
                        byteValue[16] = (byte)getLowByte(valueArray[4]);
                        byteValue[17] = (byte)getHighByte(valueArray[5]);
                        byteValue[18] = (byte)getLowByte(valueArray[5]);

                        byteValue[19] = (byte)getHighByte(valueArray[6]);
                        byteValue[20] = (byte)getLowByte(valueArray[6]);


                        // The cache is rebuilt from its 6-character header, the eight words just
                        // framed, and everything after character 38. These offsets count two hex
                        // characters per byte, so the new words replace exactly the old ones and
                        // the rest of the block is kept.
                        for (int i = 0;i<8; i++) {
                            byte [] sixteenByte = new byte[2];
                            sixteenByte[0] = byteValue[i*2 + 7];
                            sixteenByte[1] = byteValue[i*2 + 7 + 1];
                            lastValue += Utils.bytesToHexString(sixteenByte);
                        }
                        lastValue += bleData44.substring(38, bleData44.length());
                        Log.e("adapter", bleData44);

                        Log.e("adapter", lastValue);
                        // The cache is updated before the broadcast, so the next rebuild of this
                        // row shows the sent values even before a fresh read replaces the block.
                        bleData44 = lastValue;
                        String tempstr = Utils.bytesToHexString(byteValue);
                        Intent intent1 = new Intent("com.handerstarBMS.BLE");
                        intent1.putExtra("TYPE", "WRITECRC");
                        intent1.putExtra("DATA", tempstr);
                        Log.e("tempdata", tempstr);
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }else {
                        // Any field that fails its check sends ERRORFORMAT on the DATA action
                        // instead of a frame.
                        Intent intent1 = new Intent("com.handerstarBMS.DATA");
                        intent1.putExtra("TYPE", "ERRORFORMAT");
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }

                }
            });

            // As in group 0, the state is set before the listener is attached, so drawing the row
            // sends nothing. The on and off strings below follow the same pattern, with 000a as
            // the distinguishing word.
            if(sleepMode>0){
                functionSwitch.setChecked(true);
            }else {
                functionSwitch.setChecked(false);
            }


            functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String cmd = null;
                    if (isChecked) {
                        // perform some action based on toggle switch is ON state
                        cmd = "01061102000a0000";

                    } else {
                        // perform some action based on toggle switch is OFF state
                        cmd = "01061103000a0000";

                    }
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "WRITECRC");
                    intent.putExtra("DATA", cmd);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            });
            // Group 1 uses seven fields, so rows 8 and 9 of the shared layout are hidden. The
            // row-8 lookups return the same views getItemHolderElements already bound.
            itemHolder.titleLabel9.setVisibility(View.GONE);
            itemHolder.unitLabel9.setVisibility(View.GONE);
            itemHolder.valueTextfield9.setVisibility(View.GONE);
            itemHolder.titleLabel8 = (TextView) view.findViewById(R.id.titleLabel8);
            itemHolder.unitLabel8 = (TextView) view.findViewById(R.id.unitLabel8);
            itemHolder.valueTextfield8 = (EditText) view.findViewById(R.id.valueTextfield8);
            itemHolder.titleLabel8.setVisibility(View.GONE);
            itemHolder.unitLabel8.setVisibility(View.GONE);
            itemHolder.valueTextfield8.setVisibility(View.GONE);

            itemHolder.titleLabel.setText(mContext.getString(R.string.Dormancy_function));
            itemHolder.titleLabel1.setText(mContext.getString(R.string.Normal_sleep_voltage));
            itemHolder.titleLabel2.setText(mContext.getString(R.string.Normal_sleep_time));
            itemHolder.titleLabel3.setText(mContext.getString(R.string.Over_discharge_sleep_voltage));
            itemHolder.titleLabel4.setText(mContext.getString(R.string.Overdischarge_sleep_time));
            itemHolder.titleLabel5.setText(mContext.getString(R.string.Charging_current_filtering));
            itemHolder.titleLabel6.setText(mContext.getString(R.string.Discharge_current_filtration));
            itemHolder.titleLabel7.setText(mContext.getString(R.string.RTC_wake_up_interval));

            itemHolder.unitLabel1.setText("mV");
            itemHolder.unitLabel2.setText(mContext.getString(R.string.minute));
            itemHolder.unitLabel3.setText("mV");
            itemHolder.unitLabel4.setText(mContext.getString(R.string.minute));
            itemHolder.unitLabel5.setText("A");
            itemHolder.unitLabel6.setText("A");
            itemHolder.unitLabel7.setText(mContext.getString(R.string.minute));
            itemHolder.unitLabel8.setText(mContext.getString(R.string.minute));

            // Fields are filled only when a block is cached. Word n of the block starts at byte 3
            // + 2n. Each byte is masked with 0xff so values from 128 up are not read as negative:
            // bytes 0x0C and 0xE4 give 12 × 256 + 228 = 3300.
            if(bleData44!=null && !bleData44.isEmpty()){
                byte[] data = Utils.hexToBytes(bleData44);
                int[] dataInt = new int[data.length];
                for (int i = 0; i <data.length; i ++) {
                    dataInt[i] = data[i]&0xff;
                }
                itemHolder.valueTextfield1.setText(String.valueOf(dataInt[3]*256+dataInt[4]));
                itemHolder.valueTextfield2.setText(String.valueOf(dataInt[5]*256+dataInt[6]));
                itemHolder.valueTextfield3.setText(String.valueOf(dataInt[7]*256+dataInt[8]));
                itemHolder.valueTextfield4.setText(String.valueOf(dataInt[9]*256+dataInt[10]));
                // Fields 5 and 6 are shown in tenths with one decimal, reversing the sync's
                // times-ten: a raw 25 shows as 2.5.
                itemHolder.valueTextfield5.setText(String.format("%.1f",(dataInt[11]*256+dataInt[12])/10.f));
                itemHolder.valueTextfield6.setText(String.format("%.1f",(dataInt[13]*256+dataInt[14])/10.f));
                itemHolder.valueTextfield7.setText(String.valueOf(dataInt[15]*256+dataInt[16]));
            }
            return view;
        }

        // Group 2 edits the first nine words of the bleData47 block, which group 3 also edits. Its
        // frame rewrites 24 words from 0x2320, so the block must hold at least 51 bytes (3 header
        // bytes plus 48).
        if (groupPosition == 2) {
            view = LayoutInflater.from(mContext).inflate(R.layout.function_layout, null);
            ItemHolder itemHolder = new ItemHolder();
            itemHolder = getItemHolderElements(view, itemHolder);
            final ItemHolder finalItemHolder = itemHolder;
            Button syncButton = (Button) view.findViewById(R.id.buttonSync);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All nine fields go through isNumber, so each must be non-empty and made only
                    // of digits, dots and minus signs.
                    if(isNumber(finalItemHolder.valueTextfield1.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield2.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield3.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield4.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield5.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield6.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield7.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield8.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield9.getText().toString())) {
                        int valueArray[] = new int[9];

                        // temperatures are sent with an offset of 400 (0.1 degree units)
                        valueArray[0] = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString())*10+400);
                        // For example, 25.5 typed gives 255 + 400 = 655, sent as bytes 2 and 143.
                        // Any entry at or above -40.0 keeps the word at zero or above.
                        valueArray[1] = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString())*10+400);
                        valueArray[2] = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString())*10+400);
                        valueArray[3] = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString())*10+400);
                        valueArray[4] = (int)(Float.valueOf(finalItemHolder.valueTextfield5.getText().toString())*10+400);
                        valueArray[5] = (int)(Float.valueOf(finalItemHolder.valueTextfield6.getText().toString())*10+400);
                        // Fields 7 and 8 are in tenths without the offset, so '15.5' becomes 155.
                        // Field 9 is sent as a whole number, with any fraction dropped by the
                        // cast.
                        valueArray[6] = (int)(Float.valueOf(finalItemHolder.valueTextfield7.getText().toString())*10);
                        valueArray[7] = (int)(Float.valueOf(finalItemHolder.valueTextfield8.getText().toString())*10);
                        valueArray[8] = (int)(Float.valueOf(finalItemHolder.valueTextfield9.getText().toString())*1);


                        // The frame is 57 bytes: 7 header bytes, 48 data bytes for 24 words, and 2
                        // trailing zero bytes. The header carries start address 0x2320, count 24
                        // and byte count 48.
                        byte[] byteValue = new byte[57];
                        byteValue[0] = 1;
                        byteValue[1] = (byte)0x10;
                        byteValue[2] = 0x23;
                        byteValue[3] = (byte)0x20;
                        byteValue[4] = 0;
                        byteValue[5] = (byte)24;
                        byteValue[6] = (byte)48;

                        byte[] originalvalue = Utils.hexToBytes(bleData47);
                        String lastValue = bleData47.substring(0,6);

                        // All 24 cached words are copied in first. The fifteen words after the
                        // ninth, which include group 3's settings, are therefore resent as last
                        // read.
                        for (int i = 0; i<48; i++) {
                            byteValue[i+7] = originalvalue[i+3];
                        }
                        byteValue[7] = (byte)getHighByte(valueArray[0]);
                        byteValue[8] = (byte)getLowByte(valueArray[0]);
                        byteValue[9] = (byte)getHighByte(valueArray[1]);
                        byteValue[10] = (byte)getLowByte(valueArray[1]);
                        byteValue[11] = (byte)getHighByte(valueArray[2]);
                        byteValue[12] = (byte)getLowByte(valueArray[2]);
                        byteValue[13] = (byte)getHighByte(valueArray[3]);
                        byteValue[14] = (byte)getLowByte(valueArray[3]);
                        byteValue[15] = (byte)getHighByte(valueArray[4]);
                        byteValue[16] = (byte)getLowByte(valueArray[4]);

                        byteValue[17] = (byte)getHighByte(valueArray[5]);
                        byteValue[18] = (byte)getLowByte(valueArray[5]);
                        byteValue[19] = (byte)getHighByte(valueArray[6]);
                        byteValue[20] = (byte)getLowByte(valueArray[6]);
                        byteValue[21] = (byte)getHighByte(valueArray[7]);
                        byteValue[22] = (byte)getLowByte(valueArray[7]);
                        byteValue[23] = (byte)getHighByte(valueArray[8]);
                        byteValue[24] = (byte)getLowByte(valueArray[8]);

                        // Only the nine edited words are re-encoded into the cache. The 6 header
                        // characters plus 9 × 4 give the cut at character 42, after which the old
                        // text is kept.
                        for (int i = 0;i<9; i++) {
                            byte [] sixteenByte = new byte[2];
                            sixteenByte[0] = byteValue[i*2 + 7];
                            sixteenByte[1] = byteValue[i*2 + 7 + 1];
                            lastValue += Utils.bytesToHexString(sixteenByte);
                        }
                        lastValue += bleData47.substring(42, bleData47.length());
                        Log.e("adapter", bleData47);

                        Log.e("adapter", lastValue);
                        bleData47 = lastValue;
                        String tempstr = Utils.bytesToHexString(byteValue);
                        Intent intent1 = new Intent("com.handerstarBMS.BLE");
                        intent1.putExtra("TYPE", "WRITECRC");
                        intent1.putExtra("DATA", tempstr);
                        Log.e("tempdata", tempstr);
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }else {
                        Intent intent = new Intent("com.handerstarBMS.DATA");
                        intent.putExtra("TYPE", "ERRORFORMAT");
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                }
            });
            final Switch functionSwitch = (Switch) view.findViewById(R.id.switchFunction);
            // The heat switch starts from heatMode and is set before its listener, so drawing the
            // row sends nothing. Its strings use 0006 as the distinguishing word.
            if(heatMode>0) {
                functionSwitch.setChecked(true);
            }else {
                functionSwitch.setChecked(false);
            }
            functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String cmd = null;
                    if (isChecked) {
                        // perform some action based on toggle switch is ON state
                        cmd = "0106110200060000";

                    } else {
                        // perform some action based on toggle switch is OFF state
                        cmd = "0106110300060000";

                    }
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "WRITECRC");
                    intent.putExtra("DATA", cmd);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            });
            itemHolder = getItemHolderElements(view, itemHolder);
            // Group 2 uses all nine rows, so rows 8 and 9 are made visible again. The holder was
            // already bound at the top, so the repeated lookups return the same views.
            itemHolder.titleLabel9.setVisibility(View.VISIBLE);
            itemHolder.unitLabel9.setVisibility(View.VISIBLE);
            itemHolder.valueTextfield9.setVisibility(View.VISIBLE);
            itemHolder.titleLabel8 = (TextView) view.findViewById(R.id.titleLabel8);
            itemHolder.unitLabel8 = (TextView) view.findViewById(R.id.unitLabel8);
            itemHolder.valueTextfield8 = (EditText) view.findViewById(R.id.valueTextfield8);
            itemHolder.titleLabel8.setVisibility(View.VISIBLE);
            itemHolder.unitLabel8.setVisibility(View.VISIBLE);
            itemHolder.valueTextfield8.setVisibility(View.VISIBLE);



            itemHolder.titleLabel.setText(mContext.getString(R.string.Heating_function));
            itemHolder.titleLabel1.setText(mContext.getString(R.string.Stop_heating_temperature_during_discharge));
            itemHolder.titleLabel2.setText(mContext.getString(R.string.Allowable_discharge_temperature));
            itemHolder.titleLabel3.setText(mContext.getString(R.string.Heating_temperature_before_discharge));
            itemHolder.titleLabel4.setText(mContext.getString(R.string.Stop_heating_temperature_during_charging));
            itemHolder.titleLabel5.setText(mContext.getString(R.string.Allowable_charging_temperature));
            itemHolder.titleLabel6.setText(mContext.getString(R.string.Start_heating_temperature_before_charging));
            itemHolder.titleLabel7.setText(mContext.getString(R.string.Heating_maximum_limiting_current));
            itemHolder.titleLabel8.setText(mContext.getString(R.string.Heating_minimum_limiting_current));
            itemHolder.titleLabel9.setText(mContext.getString(R.string.heating_time));
            if(bleData47!=null && !bleData47.isEmpty()){
                byte[] data = Utils.hexToBytes(bleData47);
                int[] dataInt = new int[data.length];
                for (int i = 0; i <data.length; i ++) {
                    dataInt[i] = data[i]&0xff;
                }
                // Temperatures reverse the sync's encoding: a raw 655 gives (655 - 400) / 10 =
                // 25.5, and a raw 300 gives -10.0.
                itemHolder.valueTextfield1.setText(String.format("%.1f",((dataInt[3]*256+dataInt[4])-400)/10.0f));
                itemHolder.valueTextfield2.setText(String.format("%.1f",((dataInt[5]*256+dataInt[6])-400)/10.0f));
                itemHolder.valueTextfield3.setText(String.format("%.1f",((dataInt[7]*256+dataInt[8])-400)/10.0f));
                itemHolder.valueTextfield4.setText(String.format("%.1f",((dataInt[9]*256+dataInt[10])-400)/10.0f));
                itemHolder.valueTextfield5.setText(String.format("%.1f",((dataInt[11]*256+dataInt[12])-400)/10.0f));
                itemHolder.valueTextfield6.setText(String.format("%.1f",((dataInt[13]*256+dataInt[14])-400)/10.0f));
                // Fields 7 and 8 divide by ten without the offset, and field 9, word 8, is shown
                // as the raw integer.
                itemHolder.valueTextfield7.setText(String.format("%.1f",(dataInt[15]*256+dataInt[16])/10.0f));
                itemHolder.valueTextfield8.setText(String.format("%.1f",(dataInt[17]*256+dataInt[18])/10.0f));
                itemHolder.valueTextfield9.setText(String.valueOf(dataInt[19]*256+dataInt[20]));
            }
            itemHolder.unitLabel1.setText("℃");
            itemHolder.unitLabel2.setText("℃");
            itemHolder.unitLabel3.setText("℃");
            itemHolder.unitLabel4.setText("℃");
            itemHolder.unitLabel5.setText("℃");
            itemHolder.unitLabel6.setText("℃");
            itemHolder.unitLabel7.setText("A");
            itemHolder.unitLabel8.setText("A");
            itemHolder.unitLabel9.setText(mContext.getString(R.string.minute));
            return view;

        }

        // Group 3 edits words 13 to 19, counting from 0, of the same bleData47 block as group 2,
        // through the same 24-word frame from 0x2320. It displays nine words, 13 to 21, but syncs
        // only the first seven.
        if (groupPosition == 3) {
            view = LayoutInflater.from(mContext).inflate(R.layout.function_layout, null);
            ItemHolder itemHolder = new ItemHolder();
            itemHolder = getItemHolderElements(view, itemHolder);
            final ItemHolder finalItemHolder = itemHolder;
            Button syncButton = (Button) view.findViewById(R.id.buttonSync);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the seven visible fields are checked, since fields 8 and 9 are hidden
                    // in this group and are not sent.
                    if(isNumber(finalItemHolder.valueTextfield1.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield2.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield3.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield4.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield5.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield6.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield7.getText().toString())) {
                        // Fields 1 to 4 carry the temperature offset (tenths plus 400), fields 5
                        // and 6 are in tenths, and field 7 is a whole number. For example, 35.5 in
                        // field 1 becomes 755.
                        int valueArray[] = new int[7];
                        valueArray[0] = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString())*10+400);
                        valueArray[1] = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString())*10+400);
                        valueArray[2] = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString())*10+400);
                        valueArray[3] = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString())*10+400);
                        valueArray[4] = (int)(Float.valueOf(finalItemHolder.valueTextfield5.getText().toString())*10);
                        valueArray[5] = (int)(Float.valueOf(finalItemHolder.valueTextfield6.getText().toString())*10);
                        valueArray[6] = (int)(Float.valueOf(finalItemHolder.valueTextfield7.getText().toString())*1);



                        byte[] byteValue = new byte[57];
                        byteValue[0] = 1;
                        byteValue[1] = (byte)0x10;
                        byteValue[2] = 0x23;
                        byteValue[3] = (byte)0x20;
                        byteValue[4] = 0;
                        byteValue[5] = (byte)24;
                        byteValue[6] = (byte)48;

                        // As in group 2, this needs at least 51 cached bytes. The whole block is
                        // copied in first, so group 2's nine words and the words after group 3's
                        // are resent as read.
                        byte[] originalvalue = Utils.hexToBytes(bleData47);
                        String lastValue = bleData47.substring(0,6);

                        for (int i = 0; i<48; i++) {
                            byteValue[i+7] = originalvalue[i+3];
                        }

                        // Byte 33 is where word 13 begins (7 + 13 × 2). Field 1 therefore lands at
                        // word 13 and field 7 at word 19, the same words the row reads back from
                        // dataInt[29] to dataInt[42].
                        byteValue[33+0] = (byte)getHighByte(valueArray[0]);
                        byteValue[33+1] = (byte)getLowByte(valueArray[0]);
                        byteValue[33+2] = (byte)getHighByte(valueArray[1]);
                        byteValue[33+3] = (byte)getLowByte(valueArray[1]);
                        byteValue[33+4] = (byte)getHighByte(valueArray[2]);
                        byteValue[33+5] = (byte)getLowByte(valueArray[2]);
                        byteValue[33+6] = (byte)getHighByte(valueArray[3]);
                        byteValue[33+7] = (byte)getLowByte(valueArray[3]);
                        byteValue[33+8] = (byte)getHighByte(valueArray[4]);
                        byteValue[33+9] = (byte)getLowByte(valueArray[4]);

                        byteValue[33+10] = (byte)getHighByte(valueArray[5]);
                        byteValue[33+11] = (byte)getLowByte(valueArray[5]);
                        byteValue[33+12] = (byte)getHighByte(valueArray[6]);
                        byteValue[33+13] = (byte)getLowByte(valueArray[6]);


                        // The cache is rebuilt from all 24 sent words (96 hex chars), so the
                        // condensation words are patched and the tail resumes at char 6 + 96 = 102.
                        for (int i = 0;i<24; i++) {
                            byte [] sixteenByte = new byte[2];
                            sixteenByte[0] = byteValue[i*2 + 7];
                            sixteenByte[1] = byteValue[i*2 + 7 + 1];
                            lastValue += Utils.bytesToHexString(sixteenByte);
                        }
                        lastValue += bleData47.substring(102, bleData47.length());
                        Log.e("adapter", bleData47);

                        Log.e("adapter", lastValue);
                        bleData47 = lastValue;
                        String tempstr = Utils.bytesToHexString(byteValue);
                        Intent intent1 = new Intent("com.handerstarBMS.BLE");
                        intent1.putExtra("TYPE", "WRITECRC");
                        intent1.putExtra("DATA", tempstr);
                        Log.e("tempdata", tempstr);
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }else {
                        Intent intent1 = new Intent("com.handerstarBMS.DATA");
                        intent1.putExtra("TYPE", "ERRORFORMAT");
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }
                }
            });
            final Switch functionSwitch = (Switch) view.findViewById(R.id.switchFunction);
            // The cool switch starts from coolMode and is set before its listener, so drawing the
            // row sends nothing. Its strings use 0007 as the distinguishing word.
            if(coolMode>0){
                functionSwitch.setChecked(true);
            }else {
                functionSwitch.setChecked(false);
            }

            functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String cmd = null;
                    if (isChecked) {
                        // perform some action based on toggle switch is ON state
                        cmd = "0106110200070000";

                    } else {
                        // perform some action based on toggle switch is OFF state
                        cmd = "0106110300070000";

                    }
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "WRITECRC");
                    intent.putExtra("DATA", cmd);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            });
            // Group 3 shows seven fields, so rows 8 and 9 are hidden again. This holder already
            // names the same views, so rebinding changes nothing.
            itemHolder = getItemHolderElements(view, itemHolder);
            itemHolder.titleLabel9.setVisibility(View.GONE);
            itemHolder.unitLabel9.setVisibility(View.GONE);
            itemHolder.valueTextfield9.setVisibility(View.GONE);
            itemHolder.titleLabel8 = (TextView) view.findViewById(R.id.titleLabel8);
            itemHolder.unitLabel8 = (TextView) view.findViewById(R.id.unitLabel8);
            itemHolder.valueTextfield8 = (EditText) view.findViewById(R.id.valueTextfield8);
            itemHolder.titleLabel8.setVisibility(View.GONE);
            itemHolder.unitLabel8.setVisibility(View.GONE);
            itemHolder.valueTextfield8.setVisibility(View.GONE);

            itemHolder.titleLabel.setText(mContext.getString(R.string.Condensation_function));
            itemHolder.titleLabel1.setText(mContext.getString(R.string.Starting_condensation_temperature_at_discharge));
            itemHolder.titleLabel2.setText(mContext.getString(R.string.Stop_condensing_temperature_during_discharge));
            itemHolder.titleLabel3.setText(mContext.getString(R.string.Starting_condensation_temperature_at_charging));
            itemHolder.titleLabel4.setText(mContext.getString(R.string.Stop_condensation_temperature_during_charging));
            itemHolder.titleLabel5.setText(mContext.getString(R.string.Condensation_maximum_limiting_current));
            itemHolder.titleLabel6.setText(mContext.getString(R.string.Condensation_minimum_limiting_current));
            itemHolder.titleLabel7.setText(mContext.getString(R.string.Condensation_time));
            // Raw word n sits at data bytes 3 + 2n and 4 + 2n. Fields 1 to 4 subtract the offset,
            // fields 5 and 6 divide by ten, and fields 7 to 9 show raw integers.
            if(bleData47!=null && !bleData47.isEmpty()){
                byte[] data = Utils.hexToBytes(bleData47);
                int[] dataInt = new int[data.length];
                for (int i = 0; i <data.length; i ++) {
                    dataInt[i] = data[i]&0xff;
                }
                // This test reads the fields as just inflated, before any value is written into
                // them. If any field fails, ERRORFORMAT is broadcast while the row is being built,
                // and the row is returned without its unit labels.
                if( isNumeric(finalItemHolder.valueTextfield1.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield2.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield3.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield4.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield5.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield6.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield7.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield8.getText().toString())
                        &&isNumeric(finalItemHolder.valueTextfield9.getText().toString())) {
                    itemHolder.valueTextfield1.setText(String.format("%.1f",((dataInt[29]*256+dataInt[30])-400)/10.0f));
                    itemHolder.valueTextfield2.setText(String.format("%.1f",((dataInt[31]*256+dataInt[32])-400)/10.0f));
                    itemHolder.valueTextfield3.setText(String.format("%.1f",((dataInt[33]*256+dataInt[34])-400)/10.0f));
                    itemHolder.valueTextfield4.setText(String.format("%.1f",((dataInt[35]*256+dataInt[36])-400)/10.0f));
                    itemHolder.valueTextfield5.setText(String.format("%.1f",((dataInt[37]*256+dataInt[38]))/10.0f));
                    itemHolder.valueTextfield6.setText(String.format("%.1f",((dataInt[39]*256+dataInt[40]))/10.0f));
                    itemHolder.valueTextfield7.setText(String.valueOf(dataInt[41]*256+dataInt[42]));
                    itemHolder.valueTextfield8.setText(String.valueOf(dataInt[43]*256+dataInt[44]));
                    itemHolder.valueTextfield9.setText(String.valueOf(dataInt[45]*256+dataInt[46]));
                }else {
                    Intent intent = new Intent("com.handerstarBMS.DATA");
                    intent.putExtra("TYPE", "ERRORFORMAT");
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);

                    return view;
                }

            }
            itemHolder.unitLabel1.setText("℃");
            itemHolder.unitLabel2.setText("℃");
            itemHolder.unitLabel3.setText("℃");
            itemHolder.unitLabel4.setText("℃");
            itemHolder.unitLabel5.setText("A");
            itemHolder.unitLabel6.setText("A");
            itemHolder.unitLabel7.setText(mContext.getString(R.string.minute));
            itemHolder.unitLabel8.setText("");
            itemHolder.unitLabel9.setText("");

            return view;

        }
        // Group 18 shows and syncs eight words from 0x2308, using the values set by setShort and
        // no cached block. Only its first four fields are editable.
        if (groupPosition == 18) {
            view = LayoutInflater.from(mContext).inflate(R.layout.short_layout, null);
            ItemHolder itemHolder = new ItemHolder();
            //绑定控件
            itemHolder = getItemHolderElements(view, itemHolder);
            final ItemHolder finalItemHolder = itemHolder;
            itemHolder.titleLabel1.setText(mContext.getString(R.string.chargeReferenceCurrent));
            itemHolder.titleLabel2.setText(mContext.getString(R.string.dischargeReferenceCurrent));
            itemHolder.titleLabel3.setText(mContext.getString(R.string.chargeshortCurrent));
            itemHolder.titleLabel4.setText(mContext.getString(R.string.dischargeCurrent));
            itemHolder.titleLabel5.setText(mContext.getString(R.string.onetimepassword));
            itemHolder.titleLabel6.setText(mContext.getString(R.string.permanentpassword));
            itemHolder.titleLabel7.setText(mContext.getString(R.string.shortreserve1));
            itemHolder.titleLabel8.setText(mContext.getString(R.string.shortreserve2));

            itemHolder.unitLabel1.setText("A");
            itemHolder.unitLabel2.setText("A");
            itemHolder.unitLabel3.setText("A");
            itemHolder.unitLabel4.setText("A");
            itemHolder.unitLabel5.setText("");
            itemHolder.titleLabel7.setText(mContext.getString(R.string.shortreserve1));
            itemHolder.unitLabel6.setText("");
            itemHolder.unitLabel7.setText("");
            itemHolder.unitLabel8.setText("");

            // The currents are cast to int for display, so a stored 12.9 appears as 12.
            itemHolder.valueTextfield1.setText(""+(int)chargeRefrenceCurrent);
            itemHolder.valueTextfield2.setText(""+(int)dischargeRefenceCurrent);
            itemHolder.valueTextfield3.setText(""+(int)chargeShortCurrent);
            itemHolder.valueTextfield4.setText(""+(int)dischargeShortCurrent);
            itemHolder.valueTextfield5.setText(""+onetimePassword);
            itemHolder.valueTextfield6.setText( ""+permanentPassword);
            itemHolder.valueTextfield7.setText( ""+shortReserve);
            itemHolder.valueTextfield8.setText( ""+shortReserve2);

            // Because fields 5 to 8 are disabled, their text is always the setShort value, and the
            // second half of the frame resends those values.
            itemHolder.valueTextfield5.setEnabled(false);
            itemHolder.valueTextfield6.setEnabled(false);
            itemHolder.valueTextfield7.setEnabled(false);
            itemHolder.valueTextfield8.setEnabled(false);
            Button syncButton = (Button) view.findViewById(R.id.buttonSync);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All eight fields must pass isNumber. The disabled ones already hold integer
                    // text, so only the four current fields can fail.
                    if(isNumber(finalItemHolder.valueTextfield1.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield2.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield3.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield4.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield5.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield6.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield7.getText().toString())
                            &&isNumber(finalItemHolder.valueTextfield8.getText().toString())) {

                        int valueArray[] = new int[8];
                        // Each entry is parsed as a float and truncated, so '150.7' gives 150. The
                        // first four are multiplied by ten when framed, giving 1500, so their
                        // fractions never reach the frame.
                        valueArray[0] = (int)(Float.parseFloat(finalItemHolder.valueTextfield1.getText().toString()));
                        valueArray[1] = (int)(Float.parseFloat(finalItemHolder.valueTextfield2.getText().toString()));
                        valueArray[2] = (int)(Float.parseFloat(finalItemHolder.valueTextfield3.getText().toString()));
                        valueArray[3] = (int)(Float.parseFloat(finalItemHolder.valueTextfield4.getText().toString()));

                        valueArray[4] = (int)(Float.parseFloat(finalItemHolder.valueTextfield5.getText().toString()));
                        valueArray[5] = (int)(Float.parseFloat(finalItemHolder.valueTextfield6.getText().toString()));
                        valueArray[6] = (int)(Float.parseFloat(finalItemHolder.valueTextfield7.getText().toString()));
                        valueArray[7] = (int)(Float.parseFloat(finalItemHolder.valueTextfield8.getText().toString()));

                        Utils.hexToBytes(bleData43);
                        bleData42.substring(0,6);

                        // The frame is 25 bytes: start address 0x2308, count 8, byte count 16,
                        // every data word taken from a field, and two trailing zero bytes.
                        byte[] byteValue = new byte[25];
                        byteValue[0] = 1;
                        byteValue[1] = (byte)0x10;
                        byteValue[2] = 0x23;
                        byteValue[3] = (byte)0x08;
                        byteValue[4] = 0;
                        byteValue[5] = 8;
                        byteValue[6] = 16;

                        byteValue[7] = (byte)getHighByte(valueArray[0]*10);
                        byteValue[8] = (byte)getLowByte(valueArray[0]*10);
                        byteValue[9] = (byte)getHighByte(valueArray[1]*10);
                        byteValue[10] = (byte)getLowByte(valueArray[1]*10);
                        byteValue[11] = (byte)getHighByte(valueArray[2]*10);
                        byteValue[12] = (byte)getLowByte(valueArray[2]*10);
                        byteValue[13] = (byte)getHighByte(valueArray[3]*10);
                        byteValue[14] = (byte)getLowByte(valueArray[3]*10);
                        byteValue[15] = (byte)getHighByte(valueArray[4]);
                        byteValue[16] = (byte)getLowByte(valueArray[4]);

                        byteValue[17] = (byte)getHighByte(valueArray[5]);
                        byteValue[18] = (byte)getLowByte(valueArray[5]);
                        byteValue[19] = (byte)getHighByte(valueArray[6]);
                        byteValue[20] = (byte)getLowByte(valueArray[6]);
                        byteValue[21] = (byte)getHighByte(valueArray[7]);
                        byteValue[22] = (byte)getLowByte(valueArray[7]);

                        // Unlike groups 1 to 4, this sync updates no stored value. A rebuilt row
                        // shows the setShort values again until the caller loads new ones.
                        String tempstr = Utils.bytesToHexString(byteValue);
                        Intent intent1 = new Intent("com.handerstarBMS.BLE");
                        intent1.putExtra("TYPE", "WRITECRC");
                        intent1.putExtra("DATA", tempstr);
                        Log.e("tempdata", tempstr);
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }else {
                        Intent intent = new Intent("com.handerstarBMS.DATA");
                        intent.putExtra("TYPE", "ERRORFORMAT");
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                }
            });
            return view;

        }

        // Group 4 edits the first seven words of the bleData42 block. Its sync rewrites eight
        // words from 0x2300, with the eighth taken from the cache.
        if (groupPosition == 4) {
            view = LayoutInflater.from(mContext).inflate(R.layout.function_layout, null);

            ItemHolder itemHolder = new ItemHolder();
            itemHolder = getItemHolderElements(view, itemHolder);
            final ItemHolder finalItemHolder = itemHolder;


            Button syncButton = (Button) view.findViewById(R.id.buttonSync);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fields 1 to 7 must be digit strings, because they are parsed with
                    // Integer.parseInt. The hidden fields 8 and 9 go through isNumeric, which
                    // accepts empty text.
                    if(isUnsignedInteger(finalItemHolder.valueTextfield1.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield2.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield3.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield4.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield5.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield6.getText().toString())
                            &&isUnsignedInteger(finalItemHolder.valueTextfield7.getText().toString())
                            &&isNumeric(finalItemHolder.valueTextfield8.getText().toString())
                            &&isNumeric(finalItemHolder.valueTextfield9.getText().toString())) {
                        int valueArray[] = new int[7];
                        // All balance values are whole numbers parsed with Integer.parseInt, so
                        // the check above takes digits only for them.
                        valueArray[0] = Integer.parseInt(finalItemHolder.valueTextfield1.getText().toString());
                        valueArray[1] = Integer.parseInt(finalItemHolder.valueTextfield2.getText().toString());
                        valueArray[2] = Integer.parseInt(finalItemHolder.valueTextfield3.getText().toString());
                        valueArray[3] = Integer.parseInt(finalItemHolder.valueTextfield4.getText().toString());
                        valueArray[4] = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                        valueArray[5] = Integer.parseInt(finalItemHolder.valueTextfield6.getText().toString());
                        valueArray[6] = Integer.parseInt(finalItemHolder.valueTextfield7.getText().toString());
                        Integer.parseInt(finalItemHolder.valueTextfield8.getText().toString());
                        Integer.parseInt(finalItemHolder.valueTextfield9.getText().toString());

                        // The cached block must hold at least 19 bytes (38 hex characters), since
                        // the copy reads bytes 3 to 18.
                        byte[] originalvalue = Utils.hexToBytes(bleData42);
                        String lastValue = bleData42.substring(0,6);

                        byte[] byteValue = new byte[25];
                        byteValue[0] = 1;
                        byteValue[1] = (byte)0x10;
                        byteValue[2] = 0x23;
                        byteValue[3] = (byte)0x00;
                        byteValue[4] = 0;
                        byteValue[5] = 8;
                        byteValue[6] = 16;

                        // Copying the cached words first keeps the eighth word at its last read
                        // value.
                        for (int i = 0; i<16; i++) {
                            byteValue[i+7] = originalvalue[i+3];
                        }
                        byteValue[7] = (byte)getHighByte(valueArray[0]);
                        byteValue[8] = (byte)getLowByte(valueArray[0]);
                        byteValue[9] = (byte)getHighByte(valueArray[1]);
                        byteValue[10] = (byte)getLowByte(valueArray[1]);
                        byteValue[11] = (byte)getHighByte(valueArray[2]);
                        byteValue[12] = (byte)getLowByte(valueArray[2]);
                        byteValue[13] = (byte)getHighByte(valueArray[3]);
                        byteValue[14] = (byte)getLowByte(valueArray[3]);
                        byteValue[15] = (byte)getHighByte(valueArray[4]);
                        byteValue[16] = (byte)getLowByte(valueArray[4]);

                        byteValue[17] = (byte)getHighByte(valueArray[5]);
                        byteValue[18] = (byte)getLowByte(valueArray[5]);
                        byteValue[19] = (byte)getHighByte(valueArray[6]);
                        byteValue[20] = (byte)getLowByte(valueArray[6]);

                        // Seven words are re-encoded into the cache. The 6 header characters plus
                        // 7 × 4 give the cut at 34, so the cached eighth word stays as it was.
                        for (int i = 0;i<7; i++) {
                            byte [] sixteenByte = new byte[2];
                            sixteenByte[0] = byteValue[i*2 + 7];
                            sixteenByte[1] = byteValue[i*2 + 7 + 1];
                            lastValue += Utils.bytesToHexString(sixteenByte);
                        }
                        lastValue += bleData42.substring(34, bleData42.length());
                        Log.e("adapter", bleData42);

                        Log.e("adapter", lastValue);
                        // As in group 1, the cache is updated before the frame goes out, so a
                        // rebuilt row shows the new values at once.
                        bleData42 = lastValue;
                        String tempstr = Utils.bytesToHexString(byteValue);
                        Intent intent1 = new Intent("com.handerstarBMS.BLE");
                        intent1.putExtra("TYPE", "WRITECRC");
                        intent1.putExtra("DATA", tempstr);
                        Log.e("tempdata", tempstr);
                        intent1.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent1);
                    }else {
                        Intent intent = new Intent("com.handerstarBMS.DATA");
                        intent.putExtra("TYPE", "ERRORFORMAT");
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                }
            });
            final Switch functionSwitch = (Switch) view.findViewById(R.id.switchFunction);
            // The balance switch starts from balanceMode and is set before its listener, so
            // drawing the row sends nothing. Its strings use 0001 as the distinguishing word.
            if(balanceMode>0){
                functionSwitch.setChecked(true);
            }else {
                functionSwitch.setChecked(false);
            }

            functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String cmd = null;
                    if (isChecked) {
                        // perform some action based on toggle switch is ON state
                        cmd = "0106110200010000";

                    } else {
                        // perform some action based on toggle switch is OFF state
                        cmd = "0106110300010000";

                    }
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    intent.putExtra("TYPE", "WRITECRC");
                    intent.putExtra("DATA", cmd);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            });
            itemHolder = getItemHolderElements(view, itemHolder);
            itemHolder.titleLabel9.setVisibility(View.GONE);
            itemHolder.unitLabel9.setVisibility(View.GONE);
            itemHolder.valueTextfield9.setVisibility(View.GONE);
            itemHolder.titleLabel8 = (TextView) view.findViewById(R.id.titleLabel8);
            itemHolder.unitLabel8 = (TextView) view.findViewById(R.id.unitLabel8);
            itemHolder.valueTextfield8 = (EditText) view.findViewById(R.id.valueTextfield8);
            itemHolder.titleLabel8.setVisibility(View.GONE);
            itemHolder.unitLabel8.setVisibility(View.GONE);
            itemHolder.valueTextfield8.setVisibility(View.GONE);
            itemHolder.titleLabel.setText(mContext.getString(R.string.Equilibrium_function));

            itemHolder.titleLabel1.setText(mContext.getString(R.string.Equalizing_the_opening_voltage));
            itemHolder.titleLabel2.setText(mContext.getString(R.string.Equalizing_opening_differential_pressure));
            itemHolder.titleLabel3.setText(mContext.getString(R.string.Equalizing_closing_differential_pressure1));
            itemHolder.titleLabel4.setText(mContext.getString(R.string.Equalizing_closing_differential_pressure2));
            itemHolder.titleLabel5.setText(mContext.getString(R.string.Opening_time_of_odd_string));
            itemHolder.titleLabel6.setText(mContext.getString(R.string.Even_string_on_time));
            itemHolder.titleLabel7.setText(mContext.getString(R.string.MOS_on_time));

            itemHolder.unitLabel1.setText("mV");
            itemHolder.unitLabel2.setText("mV");
            itemHolder.unitLabel3.setText("mV");
            itemHolder.unitLabel4.setText("mV");
            itemHolder.unitLabel5.setText(mContext.getString(R.string.Seconds));
            itemHolder.unitLabel6.setText(mContext.getString(R.string.Seconds));
            itemHolder.unitLabel7.setText(mContext.getString(R.string.Seconds));
            itemHolder.unitLabel8.setText("");
            itemHolder.unitLabel9.setText("");

            // Each of the seven fields shows one raw word: bytes 0x0D and 0xAC give 13 × 256 + 172
            // = 3500.
            if(bleData42!=null && !bleData42.isEmpty()){
                byte[] data = Utils.hexToBytes(bleData42);
                int[] dataInt = new int[data.length];
                for (int i = 0; i <data.length; i ++) {
                    dataInt[i] = data[i]&0xff;
                }
                itemHolder.valueTextfield1.setText(String.valueOf(dataInt[3]*256+dataInt[4]));
                itemHolder.valueTextfield2.setText(String.valueOf(dataInt[5]*256+dataInt[6]));
                itemHolder.valueTextfield3.setText(String.valueOf(dataInt[7]*256+dataInt[8]));
                itemHolder.valueTextfield4.setText(String.valueOf(dataInt[9]*256+dataInt[10]));
                itemHolder.valueTextfield5.setText(String.valueOf(dataInt[11]*256+dataInt[12]));
                itemHolder.valueTextfield6.setText(String.valueOf(dataInt[13]*256+dataInt[14]));
                itemHolder.valueTextfield7.setText(String.valueOf(dataInt[15]*256+dataInt[16]));
            }
            return view;
        }

        // The remaining groups, 5 to 17, share a five-field threshold form whose SafetySetting row
        // is groupPosition - 5. Only those groups have a row, since the array has 13.
        view = LayoutInflater.from(mContext).inflate(R.layout.thirdlevel_layout, null);

        ItemHolder itemHolder = new ItemHolder();
        itemHolder = getThirdItemHolderElements(view, itemHolder);
        // Each title is the group's own name from mGroupList followed by a space and the label for
        // that field.
        itemHolder.titleLabel1.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Frist_level));
        itemHolder.titleLabel2.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Second_level));
        itemHolder.titleLabel3.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Third_level));
        itemHolder.titleLabel4.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Recovery_point));
        itemHolder.titleLabel5.setText(mGroupList.get(groupPosition) + " " + mContext.getString(R.string.Delay_point));
        // Groups 5 and 6 show whole millivolts through %.0f. In every group, field 5 shows column
        // 4 as a whole number with the unit 10ms.
        if(groupPosition == 5){
            itemHolder.unitLabel1.setText("mV");
            itemHolder.unitLabel2.setText("mV");
            itemHolder.unitLabel3.setText("mV");
            itemHolder.unitLabel4.setText("mV");
            itemHolder.unitLabel5.setText("10ms");


            itemHolder.valueTextfield1.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][0]));
            itemHolder.valueTextfield2.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][1]));
            itemHolder.valueTextfield3.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][2]));
            itemHolder.valueTextfield4.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][3]));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 6){
            itemHolder.unitLabel1.setText("mV");
            itemHolder.unitLabel2.setText("mV");
            itemHolder.unitLabel3.setText("mV");
            itemHolder.unitLabel4.setText("mV");
            itemHolder.unitLabel5.setText("10ms");


            itemHolder.valueTextfield1.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][0]));
            itemHolder.valueTextfield2.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][1]));
            itemHolder.valueTextfield3.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][2]));
            itemHolder.valueTextfield4.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][3]));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 7){
            itemHolder.unitLabel1.setText("V");
            itemHolder.unitLabel2.setText("V");
            itemHolder.unitLabel3.setText("V");
            itemHolder.unitLabel4.setText("V");
            itemHolder.unitLabel5.setText("10ms");


            // Groups 7 and 8 hold hundredths of a volt, so a raw 350 shows as 3.50.
            itemHolder.valueTextfield1.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][0]/100));
            itemHolder.valueTextfield2.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][1]/100));
            itemHolder.valueTextfield3.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][2]/100));
            itemHolder.valueTextfield4.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][3]/100));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 8){
            itemHolder.unitLabel1.setText("V");
            itemHolder.unitLabel2.setText("V");
            itemHolder.unitLabel3.setText("V");
            itemHolder.unitLabel4.setText("V");
            itemHolder.unitLabel5.setText("10ms");


            itemHolder.valueTextfield1.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][0]/100));
            itemHolder.valueTextfield2.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][1]/100));
            itemHolder.valueTextfield3.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][2]/100));
            itemHolder.valueTextfield4.setText(String.format("%.2f", (float)SafetySetting[groupPosition-5][3]/100));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 9){

            itemHolder.unitLabel1.setText("A");
            itemHolder.unitLabel2.setText("A");
            itemHolder.unitLabel3.setText("A");
            itemHolder.unitLabel4.setText("A");
            itemHolder.unitLabel5.setText("10ms");


            // Groups 9 and 10 hold tenths of an ampere, so a raw 1234 shows as 123.4.
            itemHolder.valueTextfield1.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][0]/10));
            itemHolder.valueTextfield2.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][1]/10));
            itemHolder.valueTextfield3.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][2]/10));
            itemHolder.valueTextfield4.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][3]/10));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 10){
            itemHolder.unitLabel1.setText("A");
            itemHolder.unitLabel2.setText("A");
            itemHolder.unitLabel3.setText("A");
            itemHolder.unitLabel4.setText("A");
            itemHolder.unitLabel5.setText("10ms");


            itemHolder.valueTextfield1.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][0]/10));
            itemHolder.valueTextfield2.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][1]/10));
            itemHolder.valueTextfield3.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][2]/10));
            itemHolder.valueTextfield4.setText(String.format("%.1f", (float)SafetySetting[groupPosition-5][3]/10));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 11){
            itemHolder.unitLabel1.setText("℃");
            itemHolder.unitLabel2.setText("℃");
            itemHolder.unitLabel3.setText("℃");
            itemHolder.unitLabel4.setText("℃");
            itemHolder.unitLabel5.setText("10ms");


            // Temperature rows hold tenths of a degree plus 400, so a raw 195 shows as -20.5.
            itemHolder.valueTextfield1.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][0]-400)/10));
            itemHolder.valueTextfield2.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][1]-400)/10));
            itemHolder.valueTextfield3.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][2]-400)/10));
            itemHolder.valueTextfield4.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][3]-400)/10));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        // Groups 12 to 15 use the same temperature encoding as group 11. The single & evaluates
        // both sides, which gives the same result as && here.
        if(groupPosition>=12 & groupPosition<=15){
            itemHolder.unitLabel1.setText("℃");
            itemHolder.unitLabel2.setText("℃");
            itemHolder.unitLabel3.setText("℃");
            itemHolder.unitLabel4.setText("℃");
            itemHolder.unitLabel5.setText("10ms");


            itemHolder.valueTextfield1.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][0]-400)/10));
            itemHolder.valueTextfield2.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][1]-400)/10));
            itemHolder.valueTextfield3.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][2]-400)/10));
            itemHolder.valueTextfield4.setText(String.format("%.1f", (float)(SafetySetting[groupPosition-5][3]-400)/10));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 16){
            itemHolder.unitLabel1.setText("mV");
            itemHolder.unitLabel2.setText("mV");
            itemHolder.unitLabel3.setText("mV");
            itemHolder.unitLabel4.setText("mV");
            itemHolder.unitLabel5.setText("10ms");


            // Group 16 shows the first four columns as raw integers. Group 17 below does the same
            // for all five, with a % unit.
            itemHolder.valueTextfield1.setText(String.valueOf(SafetySetting[groupPosition-5][0]));
            itemHolder.valueTextfield2.setText(String.valueOf(SafetySetting[groupPosition-5][1]));
            itemHolder.valueTextfield3.setText(String.valueOf(SafetySetting[groupPosition-5][2]));
            itemHolder.valueTextfield4.setText(String.valueOf(SafetySetting[groupPosition-5][3]));
            itemHolder.valueTextfield5.setText(String.format("%.0f", (float)SafetySetting[groupPosition-5][4]));
        }
        if(groupPosition == 17){
            itemHolder.unitLabel1.setText("%");
            itemHolder.unitLabel2.setText("%");
            itemHolder.unitLabel3.setText("%");
            itemHolder.unitLabel4.setText("%");
            itemHolder.unitLabel5.setText("10ms");


            itemHolder.valueTextfield1.setText(String.valueOf(SafetySetting[groupPosition-5][0]));
            itemHolder.valueTextfield2.setText(String.valueOf(SafetySetting[groupPosition-5][1]));
            itemHolder.valueTextfield3.setText(String.valueOf(SafetySetting[groupPosition-5][2]));
            itemHolder.valueTextfield4.setText(String.valueOf(SafetySetting[groupPosition-5][3]));
            itemHolder.valueTextfield5.setText(String.valueOf(SafetySetting[groupPosition-5][4]));

        }
        // This rebinds the same holder with all nine rows, but the sync reads only fields 1 to 5.
        final ItemHolder finalItemHolder = getItemHolderElements(view, itemHolder);

        Button syncButton = (Button) view.findViewById(R.id.buttonSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field 5 must always be a digit string, and fields 1 to 4 must pass isNumber. The
                // parenthesised clause lets groups 7 to 15 keep decimals and signs.
                if(isNumber(finalItemHolder.valueTextfield1.getText().toString()) &&
                        isNumber(finalItemHolder.valueTextfield2.getText().toString()) &&
                        isNumber(finalItemHolder.valueTextfield3.getText().toString()) &&
                        isNumber(finalItemHolder.valueTextfield4.getText().toString()) &&
                        isUnsignedInteger(finalItemHolder.valueTextfield5.getText().toString()) &&
                        // Groups 5, 6, 16 and 17 take whole numbers, parsed with Integer.parseInt.
                        (groupPosition>=7 & groupPosition<=15 || isUnsignedInteger(finalItemHolder.valueTextfield1.getText().toString())
                                && isUnsignedInteger(finalItemHolder.valueTextfield2.getText().toString())
                                && isUnsignedInteger(finalItemHolder.valueTextfield3.getText().toString())
                                && isUnsignedInteger(finalItemHolder.valueTextfield4.getText().toString()))){
                    // The scaling undoes the display. Groups 11 to 15 are multiplied by ten, with
                    // the offset added in the switch below. Groups 7 and 8 are multiplied by one
                    // hundred, groups 9 and 10 by ten, and the others are taken as typed. Field 5
                    // is always an integer.
                    int valueArray[] = new int[5];
                    if(groupPosition>=11 & groupPosition<=15){
                        valueArray[0] = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString())*10);
                        valueArray[1] = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString())*10);
                        valueArray[2] = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString())*10);
                        valueArray[3] = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString())*10);
                        valueArray[4] = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }else if (groupPosition>=7 & groupPosition<=8){
                        // For example, '3.5' becomes 350, the inverse of the /100 display.
                        valueArray[0] = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString())*100);
                        valueArray[1] = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString())*100);
                        valueArray[2] = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString())*100);
                        valueArray[3] = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString())*100);
                        valueArray[4] = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }else if (groupPosition<=10 & groupPosition >= 9){
                        valueArray[0] = (int)(Float.valueOf(finalItemHolder.valueTextfield1.getText().toString())*10);
                        valueArray[1] = (int)(Float.valueOf(finalItemHolder.valueTextfield2.getText().toString())*10);
                        valueArray[2] = (int)(Float.valueOf(finalItemHolder.valueTextfield3.getText().toString())*10);
                        valueArray[3] = (int)(Float.valueOf(finalItemHolder.valueTextfield4.getText().toString())*10);
                        valueArray[4] = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }else {
                        valueArray[0] = Integer.parseInt(finalItemHolder.valueTextfield1.getText().toString());
                        valueArray[1] = Integer.parseInt(finalItemHolder.valueTextfield2.getText().toString());
                        valueArray[2] = Integer.parseInt(finalItemHolder.valueTextfield3.getText().toString());
                        valueArray[3] = Integer.parseInt(finalItemHolder.valueTextfield4.getText().toString());
                        valueArray[4] = Integer.parseInt(finalItemHolder.valueTextfield5.getText().toString());
                    }
                    // The frame is 19 bytes: 7 header bytes, 10 data bytes for five words, and 2
                    // trailing zero bytes. The header carries start high byte 0x21, count 5 and
                    // byte count 10; the switch below supplies the low byte.
                    byte value[] = new byte[19];
                    value[0] = 1;
                    value[1] = (byte)0x10;
                    value[2] = 0x21;
                    value[4] = 0;
                    value[5] = 5;
                    value[6] = 10;

                    // The low address byte is always 5 × (groupPosition - 5). Group 5 starts at
                    // 0x2100, group 9 at 0x2114 (20) and group 17 at 0x213C (60), so each group
                    // owns five consecutive words.
                    switch (groupPosition) {
                        case 5://single_te_too_high
                            value[3] = (byte)0;
                            break;
                        case 6://single_dischaTe_too_high:
                            value[3] = (byte)5;
                            break;

                        case 7://single_ov:
                            value[3] = (byte)10;
                            break;

                        case 8: // single_uv:
                            value[3] = (byte)15;
                            break;

                        case 9: // total_ov
                            value[3] = (byte)0x14;
                            break;

                        case 10://totel_uv
                            value[3] = (byte)25;
                            break;

                        // Only the temperature groups 11 to 15 add the offset, after the times-ten
                        // scaling: '-20.5' becomes -205 and then 195.
                        case 11://set temp limit
                            value[3] = (byte)30;
                            valueArray[0] += 400;
                            valueArray[1] += 400;
                            valueArray[2] += 400;
                            valueArray[3] += 400;
                            break;

                        case 12://dischg low te
                            value[3] = (byte)35;
                            valueArray[0] += 400;
                            valueArray[1] += 400;
                            valueArray[2] += 400;
                            valueArray[3] += 400;
                            break;

                        case 13://dischg high te
                            value[3] = (byte)40;
                            valueArray[0] += 400;
                            valueArray[1] += 400;
                            valueArray[2] += 400;
                            valueArray[3] += 400;
                            break;
                        case 14:
                            value[3] = (byte)45;
                            valueArray[0] += 400;
                            valueArray[1] += 400;
                            valueArray[2] += 400;
                            valueArray[3] += 400;
                            break;

                        case 15:
                            value[3] = (byte)50;
                            valueArray[0] += 400;
                            valueArray[1] += 400;
                            valueArray[2] += 400;
                            valueArray[3] += 400;
                            break;

                        case 16://total vol difference
                            value[3] = (byte)55;
                            break;
                        case 17:
                            value[3] = (byte)60;
                            break;
                    }
                    // The five words follow the header as big-endian pairs at bytes 7 to 16.
                    value[7] = (byte)getHighByte(valueArray[0]);
                    value[8] = (byte)getLowByte(valueArray[0]);
                    value[9] = (byte)getHighByte(valueArray[1]);
                    value[10] = (byte)getLowByte(valueArray[1]);
                    value[11] = (byte)getHighByte(valueArray[2]);
                    value[12] = (byte)getLowByte(valueArray[2]);

                    value[13] = (byte)getHighByte(valueArray[3]);
                    value[14] = (byte)getLowByte(valueArray[3]);
                    value[15] = (byte)getHighByte(valueArray[4]);
                    value[16] = (byte)getLowByte(valueArray[4]);
                    // The row is stored in the same raw units before the broadcast. A rebuilt row
                    // then shows the typed value again: 195 displays as -20.5.
                    SafetySetting[groupPosition-5][0] = valueArray[0];
                    SafetySetting[groupPosition-5][1] = valueArray[1];
                    SafetySetting[groupPosition-5][2] = valueArray[2];
                    SafetySetting[groupPosition-5][3] = valueArray[3];
                    SafetySetting[groupPosition-5][4] = valueArray[4];
                    String tempstr = Utils.bytesToHexString(value);

                    Intent intent1 = new Intent("com.handerstarBMS.BLE");
                    intent1.putExtra("TYPE", "WRITECRC");
                    intent1.putExtra("DATA", tempstr);
                    Log.e("tempdata", tempstr);
                    intent1.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent1);

                }else {
                    Intent intent = new Intent("com.handerstarBMS.DATA");
                    intent.putExtra("TYPE", "ERRORFORMAT");
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            }
        });
        return view;
    }

    /**
     * Looks up the title and all nine title, unit and value views of a form layout, then returns
     * the holder it was given. Any id the layout lacks leaves that field null.
     */
    private ItemHolder getItemHolderElements(View convertView, ItemHolder itemHolder) {
        itemHolder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
        itemHolder.titleLabel1 = (TextView) convertView.findViewById(R.id.titleLabel1);
        itemHolder.unitLabel1 = (TextView) convertView.findViewById(R.id.unitLabel1);
        itemHolder.valueTextfield1 = (EditText) convertView.findViewById(R.id.valueTextfield1);
        itemHolder.titleLabel2 = (TextView) convertView.findViewById(R.id.titleLabel2);
        itemHolder.unitLabel2 = (TextView) convertView.findViewById(R.id.unitLabel2);
        itemHolder.valueTextfield2 = (EditText) convertView.findViewById(R.id.valueTextfield2);
        itemHolder.titleLabel3 = (TextView) convertView.findViewById(R.id.titleLabel3);
        itemHolder.unitLabel3 = (TextView) convertView.findViewById(R.id.unitLabel3);
        itemHolder.valueTextfield3 = (EditText) convertView.findViewById(R.id.valueTextfield3);
        itemHolder.titleLabel4 = (TextView) convertView.findViewById(R.id.titleLabel4);
        itemHolder.unitLabel4 = (TextView) convertView.findViewById(R.id.unitLabel4);
        itemHolder.valueTextfield4 = (EditText) convertView.findViewById(R.id.valueTextfield4);
        itemHolder.titleLabel5 = (TextView) convertView.findViewById(R.id.titleLabel5);
        itemHolder.unitLabel5 = (TextView) convertView.findViewById(R.id.unitLabel5);
        itemHolder.valueTextfield5 = (EditText) convertView.findViewById(R.id.valueTextfield5);
        itemHolder.titleLabel6 = (TextView) convertView.findViewById(R.id.titleLabel6);
        itemHolder.unitLabel6 = (TextView) convertView.findViewById(R.id.unitLabel6);
        itemHolder.valueTextfield6 = (EditText) convertView.findViewById(R.id.valueTextfield6);
        itemHolder.titleLabel7 = (TextView) convertView.findViewById(R.id.titleLabel7);
        itemHolder.unitLabel7 = (TextView) convertView.findViewById(R.id.unitLabel7);
        itemHolder.valueTextfield7 = (EditText) convertView.findViewById(R.id.valueTextfield7);
        itemHolder.titleLabel8 = (TextView) convertView.findViewById(R.id.titleLabel8);
        itemHolder.unitLabel8 = (TextView) convertView.findViewById(R.id.unitLabel8);
        itemHolder.valueTextfield8 = (EditText) convertView.findViewById(R.id.valueTextfield8);
        itemHolder.titleLabel9 = (TextView) convertView.findViewById(R.id.titleLabel9);
        itemHolder.unitLabel9 = (TextView) convertView.findViewById(R.id.unitLabel9);
        itemHolder.valueTextfield9 = (EditText) convertView.findViewById(R.id.valueTextfield9);
        return itemHolder;
    }

    /**
     * Binds only the title and the first five rows, which are the fields the threshold form fills.
     */
    private ItemHolder getThirdItemHolderElements(View convertView, ItemHolder itemHolder) {
        itemHolder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
        itemHolder.titleLabel1 = (TextView) convertView.findViewById(R.id.titleLabel1);
        itemHolder.unitLabel1 = (TextView) convertView.findViewById(R.id.unitLabel1);
        itemHolder.valueTextfield1 = (EditText) convertView.findViewById(R.id.valueTextfield1);
        itemHolder.titleLabel2 = (TextView) convertView.findViewById(R.id.titleLabel2);
        itemHolder.unitLabel2 = (TextView) convertView.findViewById(R.id.unitLabel2);
        itemHolder.valueTextfield2 = (EditText) convertView.findViewById(R.id.valueTextfield2);
        itemHolder.titleLabel3 = (TextView) convertView.findViewById(R.id.titleLabel3);
        itemHolder.unitLabel3 = (TextView) convertView.findViewById(R.id.unitLabel3);
        itemHolder.valueTextfield3 = (EditText) convertView.findViewById(R.id.valueTextfield3);
        itemHolder.titleLabel4 = (TextView) convertView.findViewById(R.id.titleLabel4);
        itemHolder.unitLabel4 = (TextView) convertView.findViewById(R.id.unitLabel4);
        itemHolder.valueTextfield4 = (EditText) convertView.findViewById(R.id.valueTextfield4);
        itemHolder.titleLabel5 = (TextView) convertView.findViewById(R.id.titleLabel5);
        itemHolder.unitLabel5 = (TextView) convertView.findViewById(R.id.unitLabel5);
        itemHolder.valueTextfield5 = (EditText) convertView.findViewById(R.id.valueTextfield5);
        return itemHolder;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Stored as each group row's tag, so a recycled row skips the two lookups.
     */
    class GroupHolder{
        public TextView groupNameTv;
        public ImageView groupImg;
    }
    /**
     * One set of view slots shared by every child layout. Each layout binds only the slots it
     * uses, and the rest stay null.
     */
    class ItemHolder{
        public TextView nameTv;
        public TextView unitTv;
        public EditText valueEt;
        public EditText valueTextfield10;
        public EditText valueTextfield1;
        public EditText valueTextfield2;
        public EditText valueTextfield3;
        public EditText valueTextfield4;
        public EditText valueTextfield5;
        public EditText valueTextfield6;
        public EditText valueTextfield7;
        public EditText valueTextfield8;
        public EditText valueTextfield9;
        public RadioButton radio1;
        public RadioButton radio2;
        public RadioButton radio3;
        public RadioButton radio4;
        public TextView titleLabel;
        public TextView titleLabel1;
        public TextView titleLabel2;
        public TextView titleLabel3;
        public TextView titleLabel4;
        public TextView titleLabel5;
        public TextView titleLabel6;
        public TextView titleLabel7;
        public TextView titleLabel8;
        public TextView titleLabel9;
        public TextView unitLabel1;
        public TextView unitLabel2;
        public TextView unitLabel3;
        public TextView unitLabel4;
        public TextView unitLabel5;
        public TextView unitLabel6;
        public TextView unitLabel7;
        public TextView unitLabel8;
        public TextView unitLabel9;
        public TextView unitLabel10;

        public Button syncButton;
        public ImageView iconImg;
    }

    /**
     * Returns the high byte as value / 256. For 0 to 65535, this and getLowByte give the
     * big-endian pair: 655 gives 2 and 143. Above 65535 the high part exceeds 255, and the
     * callers' byte cast keeps only its low 8 bits. Integer division truncates toward zero, so a
     * negative value gives a high part of 0 or less.
     */
    private int getHighByte(long value) {
        return (int)(value/256);
    }

    /**
     * Returns the low byte as value - (value / 256) × 256, which equals value % 256 for
     * non-negative input: 655 - 512 = 143.
     */
    private int getLowByte (long value) {
        return (int)(value-(value/256)*256);
    }



    /**
     * Writes one word inside one of two four-word blocks. A low address of 0x1c to 0x1f goes to
     * the bleData46 block starting at 0x231c, and 0x18 to 0x1b goes to the bleData45 block
     * starting at 0x2318. Any other address does nothing. The whole block is sent, with the other
     * three words copied from the cache.
     */
    private void writePara(int addressHigh, int addressLow,  int valueHigh,  int valueLow) {

        if(addressLow>=0x1c & addressLow<=0x1f & addressHigh==0x23){
            byte[] originalvalue = Utils.hexToBytes(bleData46);
            // The frame is 17 bytes: 7 header bytes, 8 data bytes for four words, and 2 trailing
            // zero bytes, with start 0x231c, count 4 and byte count 8. The cached block must hold
            // at least 11 bytes.
            byte[] byteValue = new byte[17];
            byteValue[0] = 1;
            byteValue[1] = (byte)0x10;
            byteValue[2] = (byte) addressHigh;
            byteValue[3] = 0x1c;
            byteValue[4] = 0;
            byteValue[5] = 4;
            byteValue[6] = 4*2;
            for (int i = 0; i<8; i++) {
                byteValue[i+7] = originalvalue[i+3];
            }

            // The target word sits at byte 7 + 2k, where k is the address minus 0x1c. For 0x1f, k
            // is 3 and the word lands at bytes 13 and 14.
            byteValue[7 + (addressLow-0x1c)*2] = (byte)valueHigh;
            byteValue[7 + (addressLow-0x1c)*2 + 1] = (byte)valueLow;
            String tempstr = Utils.bytesToHexString(byteValue);

            byte [] fourByte = new byte[2];
            fourByte[0] = (byte)valueHigh;
            fourByte[1] =  (byte)valueLow;
            // In the hex cache the same word starts at character 6 + 4k, just past the 6-character
            // header. For k = 3 the prefix is 18 characters, the new 4 characters follow, and the
            // old text resumes at 22.
            String lastValue = bleData46.substring(0, 7 + (addressLow-0x1c)*4 - 1);
            lastValue += Utils.bytesToHexString(fourByte);
            lastValue += bleData46.substring(7 + (addressLow-0x1c)*4 - 1 + 4, bleData46.length());
            bleData46 = lastValue;
            Intent intent1 = new Intent("com.handerstarBMS.BLE");
            intent1.putExtra("TYPE", "WRITECRC");
            intent1.putExtra("DATA", tempstr);
            intent1.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent1);

        }else if(addressLow>=0x18 & addressLow<=0x1b & addressHigh==0x23){
            byte[] originalvalue = Utils.hexToBytes(bleData45);
            byte[] byteValue = new byte[17];
            byteValue[0] = 1;
            byteValue[1] = (byte)0x10;
            byteValue[2] = (byte) addressHigh;
            byteValue[3] = 0x18;
            byteValue[4] = 0;
            byteValue[5] = 4;
            byteValue[6] = 4*2;
            for (int i = 0; i<8; i++) {
                byteValue[i+7] = originalvalue[i+3];
            }
            byteValue[7 + (addressLow-0x18)*2] = (byte)valueHigh;
            byteValue[7 + (addressLow-0x18)*2 + 1] = (byte)valueLow;

            byte[] fourByte = new byte[2];
            fourByte[0] = (byte)valueHigh;
            fourByte[1] = (byte)valueLow;

            String tempstr = Utils.bytesToHexString(byteValue);
            String lastValue = bleData45.substring(0, 7 + (addressLow-0x18)*4 -1);
            lastValue += Utils.bytesToHexString(fourByte);
            lastValue += bleData45.substring(7 + (addressLow-0x18)*4 - 1 + 4, bleData45.length());
            bleData45 = lastValue;
            Intent intent1 = new Intent("com.handerstarBMS.BLE");
            intent1.putExtra("TYPE", "WRITECRC");
            intent1.putExtra("DATA", tempstr);
            intent1.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent1);

        }

    }
    /**
     * Waits 1000 ms on the main thread's looper, then starts a new thread that broadcasts
     * REFRESHWRITECONFIG on the DATA action, limited to this package.
     */
    private void refreshUI() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.handerstarBMS.DATA");
                        intent.putExtra("TYPE", "REFRESHWRITECONFIG");
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                }).start();
            }
        }, 1000);
    }
    /**
     * Matches unsigned digit strings only; a sign, a decimal point or an empty string fails. It
     * screens the fields that Integer.parseInt reads.
     */
    public boolean isUnsignedInteger(String str){
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum  = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * Removes every '.' and '-', then accepts any run of digits, including none. Empty text,
     * '-3.5' and '1.2.3' all pass. Each result is logged at error level.
     */
    public boolean isNumeric(String str){
        str = str.replace(".", "");
        str = str.replace("-", "");
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum  = pattern.matcher(str);
        if( !isNum.matches() ){
            Log.e("Adapter", "isNumberic:"+str+" "+"false");

            return false;
        }

        Log.e("Adapter", "isNumberic:"+str+" "+"true");
        return true;
    }

    /**
     * isNumeric for a field that a sync parses as a number, where empty text fails as well.
     */
    public boolean isNumber(String str){
        return !str.isEmpty() && isNumeric(str);
    }
}
