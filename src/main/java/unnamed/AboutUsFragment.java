/*
 * Builds a mini app's About page from fragment arguments: the icon, name, introduction and entity
 * name. Glide loads the icon from a file under the app's external files directory in
 * MiniApp/<id>/, and the id folder depends on the host activity.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;

/**
 * 小程序“关于”页：图标、名称、简介、主体
 */
public class AboutUsFragment extends Fragment {

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        // newInstance sets no arguments, so the caller must set them afterwards; otherwise
        // requireArguments throws.
        Bundle args = requireArguments();
        // Inside HalfAppActivity the folder comes from CacheState.name, otherwise from
        // SessionState.sessionId; id "abc" and icon "logo.png" give .../MiniApp/abc/logo.png.
        String id = getActivity() instanceof HalfAppActivity ? MainApplication.CacheState.name : MainApplication.SessionState.sessionId;
        Glide.with(this).load(requireContext().getExternalFilesDir(null).getPath() + "/MiniApp/" + id + "/" + args.getString("miniAppIcon"))
                .into((ImageView) view.findViewById(R.id.about_icon));
        ((TextView) view.findViewById(R.id.about_name)).setText(args.getString("miniAppName"));
        ((TextView) view.findViewById(R.id.about_intro)).setText(args.getString("miniAppProjectIntroduction"));
        ((TextView) view.findViewById(R.id.about_entity)).setText(args.getString("miniAppEntityName"));
        return view;
    }
}
