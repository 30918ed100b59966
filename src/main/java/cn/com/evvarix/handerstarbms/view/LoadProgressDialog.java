/*
 * Builds a loading dialog's view entirely in the constructor, with no layout resource: a padded
 * vertical box holding an indeterminate ProgressBar over a white message TextView, then makes the
 * window background transparent.
 */
package cn.com.evvarix.handerstarbms.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading dialog: a spinning progress indicator with the message under it (nothing under it when
 * the message is empty). A touch outside does not close it; the back key does.
 */
public class LoadProgressDialog extends Dialog {

    public LoadProgressDialog(Context context, String message) {
        super(context);
        // Must come before setContentView; the framework rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        // 20 dp in pixels, truncated: 40 px at density 2.0.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        // Black with alpha 0xCC, so the box is mostly opaque.
        layout.setBackgroundColor(Color.parseColor("#CC000000"));

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        layout.addView(messageView);

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // Only the dark box shows; the dialog theme's own background would otherwise frame it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
