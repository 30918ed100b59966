/*
 * onCreate, which Dialog runs when it is first shown, inflates R.layout.my_dialog and wires both
 * buttons; before that the views are null, which getMessage checks. The buttons read the listener
 * fields at click time, so listeners set before or after showing both take effect.
 */
package cn.com.evvarix.handerstarbms.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.evvarix.handerstarbms.R;

/**
 * A dialog with one number field and yes/no buttons. The caller sets what each button does and
 * reads the entry with getMessage.
 */
public class MyDialog extends Dialog {
    private EditText messageEt;
    private Button yesButton;
    private Button noButton;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    /**
     * theme is passed to Dialog as the style of its window.
     */
    public MyDialog(Context context, int theme) {
        super(context, theme);
    }

    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        this.noOnclickListener = onNoOnclickListener;
    }

    /**
     * The text entered, trimmed; "" before the dialog has been shown.
     */
    public String getMessage() {
        if (messageEt == null) {
            return "";
        }
        // Surrounding whitespace is removed: " 12 " gives "12".
        return messageEt.getText().toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog);
        // A touch outside does not close the dialog; the back key still can, as cancelable is left
        // at its default.
        setCanceledOnTouchOutside(false);
        messageEt = findViewById(R.id.my_dialog_message);
        yesButton = findViewById(R.id.my_dialog_yes);
        noButton = findViewById(R.id.my_dialog_no);

        // Without a listener a button only closes the dialog.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is set the dialog stays open unless that listener dismisses it.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                } else {
                    dismiss();
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    // Same rule as the yes button: a set listener decides whether the dialog
                    // closes.
                    noOnclickListener.onNoClick();
                } else {
                    dismiss();
                }
            }
        });
    }
}
