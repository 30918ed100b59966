package cn.com.evvarix.handerstarbms.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * The ViewModel HomeFragment obtains; the fragment keeps its state itself, so this holds nothing.
 */
public class HomeViewModel extends ViewModel {
}
