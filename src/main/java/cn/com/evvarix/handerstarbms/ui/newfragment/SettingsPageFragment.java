/*
 * Runs the settings page: it shows the saved language, opens a web page through a browser chooser,
 * starts WriteConfigActivity after ten logo taps, and shows a battery summary in battery_version.
 * A receiver registered in onCreateView for "com.handerstarBMS.DATA" hands each hex frame to
 * updateUI. updateUI keeps pack voltage, capacity and cell-count values in fields across frames
 * and writes them as text. The same receiver mirrors connection state into
 * myApplication.isBleConnect and bleConnectName, and is unregistered in onDestroyView.
 */
package cn.com.evvarix.handerstarbms.ui.newfragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.WriteConfigActivity;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.utility.PrefUtils;
import cn.com.evvarix.handerstarbms.utility.Utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class SettingsPageFragment extends Fragment {

    final String[] gender={"France","English"};
    TextView language_text;
    View view;
    private DATAMsgReceiver BLEReceiever;
    /**
     * Logo tap counter. It is never reset by elapsed time, so ten taps spread over any period open
     * the configuration screen.
     */
    public int count = 0;
    private int serialCount;
    private float  totalPressure;
    private int availableCapicity;
    private int factoryCapicity;
    private TextView battery_version;
    private ImageView signal_img;

    final static int COUNTS = 10;//点击次数
    final static long DURATION = 5 * 1000;//规定有效时间
    long[] mHits = new long[COUNTS];//记录每次点击的时间，长度为点击次数
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_settings_page,container,false);
        initView();
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        ContextCompat.registerReceiver(getActivity(), BLEReceiever, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; each new view registers a fresh receiver.
        getActivity().unregisterReceiver(BLEReceiever);
    }

    private void initView()
    {
        language_text=view.findViewById(R.id.language_text);
        battery_version=view.findViewById(R.id.battery_version);
        signal_img=view.findViewById(R.id.signal_img);
        // Only a stored value of "en-us" shows English; any other value, including the empty
        // default, shows France.
        if(PrefUtils.getString("language","",getContext()).equals("en-us"))
        {
            language_text.setText("English");
        }
        else
        {
            language_text.setText("France");
        }
        language_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        view.findViewById(R.id.web_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.company.example/kontak";
                openBrowser(url);
            }
        });
        // ten taps on the logo open the configuration screen
        view.findViewById(R.id.logo_icon_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count++;
                // The tenth tap passes this check, resets the counter to 0 and starts
                // WriteConfigActivity.
                if (count > 9){
                    count = 0;
                    Intent intent = new Intent(getActivity(), WriteConfigActivity.class);
                    startActivity(intent);

                }
            }
        });
    }

    public void openBrowser(String url){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        // A null from resolveActivity means no installed app handles the VIEW intent, so a toast
        // is shown instead of starting a chooser.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            //exist browser
            ComponentName componentName = intent.resolveActivity(getActivity().getPackageManager());
            //Display list to choose a browser
            getActivity().startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(getActivity(), "链接错误或无浏览器", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 连续点击
     */

    private void continuousClick(int count, long time) {
        //每次点击时，数组向前移动一位
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        //为数组最后一位赋值
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            mHits = new long[COUNTS];//重新初始化数组
            startActivity(new Intent(getActivity(), WriteConfigActivity.class));
        }
    }

    /**
     * Sets the locale on the current resources configuration, using setLocale on API 17 and above
     * and the locale field below that. It then updates the resources and hands off to
     * Utils.restartApp with NewMainActivity.
     */
    public void changeAppLanguage(Locale toLanguage)
    {
        //Get the resource object
        Resources resources=getResources();
        //Get the configuration file
        DisplayMetrics metrics=resources.getDisplayMetrics();
        Configuration configuration=resources.getConfiguration();
        //Set the internal language
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            configuration.setLocale(toLanguage);
        }else {
            configuration.locale=toLanguage;
        }
        //Update language
        resources.updateConfiguration(configuration,metrics);
        //重启应用
        Utils.restartApp(getActivity(), NewMainActivity.class);

    }

    /**
     * Decodes one hex frame into fields and refreshes the summary text. Values from earlier frames
     * are kept, so the text combines the latest 0x4C, 0x32 and 0x08 frames.
     */
    private void updateUI(String hexData)
    {
        byte[] buffer = Utils.hexToBytes(hexData);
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
        if (data.length > 78 & data[2] == 0x4C)
        {
            // Pack voltage is the word at bytes 77-78 in hundredths, so a raw 5280 gives 52.8; the
            // length check above 78 keeps both bytes in range.
            totalPressure = (float) (data[77]*256+data[78])/100;
        }
        if (data.length > 40 & data[2] == 0x32)
        {
            // availableCapicity is the raw word times 100, while factoryCapicity keeps the raw
            // word and is divided by 100 only for display.
            availableCapicity=(data[35]*256+data[36])*100;
            factoryCapicity=data[39]*256+data[40];
        }

        // A 0x08 frame only updates serialCount and returns before the text is written.
        if(data[2]==8)
        {
            if (data.length > 4)
            {
                // Takes the word at bytes 3-4 times 3; a raw 16 gives 48, shown as "48V".
                serialCount=(data[3]*256+data[4])*3;
            }
            Log.e("data", "read bledata46");
            return;
        }
        // "#.##" drops trailing zeros: factoryCapicity 10000 gives "100" and 12345 gives "123.45",
        // so the text reads like "48V100Ah". Before any frame has arrived it reads "0V0Ah".
        String capacity=new DecimalFormat("#.##").format(factoryCapicity/100f);
        battery_version.setText(serialCount+"V"+capacity+"Ah");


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
                if (type.equals("DID_UPDATE_DATA"))
                {
                    String dataString = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + dataString);
                    updateUI(dataString);
                }
                if (type.equals("CONNECT_STATUS_CHANGED"))
                {
                    String connectStatus = intent.getStringExtra("STATUS");

                    if (connectStatus.equals("CONNECTED"))
                    {
                        // Connection state goes into static fields on myApplication; a disconnect
                        // clears the name to an empty string.
                        myApplication.isBleConnect = true;
                        myApplication.bleConnectName = intent.getStringExtra("NAME");
                    }
                    if (connectStatus.equals("DISCONNECT"))
                    {
                        Log.e("zsy","DISCONNECT");
                        myApplication.isBleConnect = false;
                        myApplication.bleConnectName = "";
                    }
                }

            }
        }
    }
}
