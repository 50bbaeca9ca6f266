/*
 * Base fragment that inflates the layout from getLayoutId without attaching it, then calls
 * initImmersionBar once the view exists; initImmersionBar does nothing unless overridden.
 * Subclasses must implement initWebView, but this class never calls it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 页面 Fragment 基类：布局、WebView 初始化，视图建好后设置状态栏
 */
public abstract class BaseFragment extends Fragment {

    public abstract int getLayoutId();

    public abstract void initWebView();

    public void initImmersionBar() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initImmersionBar();
    }
}
