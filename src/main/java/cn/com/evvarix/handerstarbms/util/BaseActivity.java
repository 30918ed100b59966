package cn.com.evvarix.handerstarbms.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the toolbar screens. They use the AppCompat action bar and fragment manager, so
 * this is an AppCompatActivity and adds nothing of its own.
 */
public class BaseActivity extends AppCompatActivity {
}
