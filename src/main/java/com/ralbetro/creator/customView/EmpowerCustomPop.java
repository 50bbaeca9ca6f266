/*
 * Bottom popup that asks the user to grant a mini app access to their profile. onCreate fills the
 * popup from two JSON sources: the user's photo, name and mobile come from infoJson, and the mini
 * app's name and icon come from a MiniAppInfo.json file on external storage. The deny and grant
 * buttons report the choice through the callback and then close the popup.
 */
package com.ralbetro.creator.customView;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.lxj.xpopup.core.BottomPopupView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import unnamed.AuthorizationCallback;

public class EmpowerCustomPop extends BottomPopupView {

    //拒绝按钮
    public Button denyButton;
    //同意按钮
    public Button grantButton;
    //标题区域头像
    public CircleImageView titleAvatar;
    //信息区域头像
    public CircleImageView detailAvatar;
    //标题区域名称
    public TextView titleName;
    //信息区域名称
    public TextView detailName;
    //信息区域手机号
    public TextView detailMobile;
    public Context context;
    //用户信息数据
    public String infoJson;
    //类型，决定读取哪个小程序目录
    public String type;
    //头像路径
    public String headPhoto = "";
    //姓名
    public String realName = "";
    //手机号
    public String mobile = "";
    //授权结果回调
    public AuthorizationCallback callback;

    /**
     * 授权弹出框构造函数
     * @param context 上下文
     * @param infoJson 用户信息数据
     * @param type 类型，决定读取哪个小程序目录
     * @param callback 授权结果回调
     */
    public EmpowerCustomPop(Context context, String infoJson ,String type, AuthorizationCallback callback) {
        super(context);
        this.context = context;
        this.infoJson = infoJson;
        this.type = type;
        this.callback = callback;
    }
    @Override
    public int getImplLayoutId() {
        return R.layout.empower_pop_view;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        denyButton = findViewById(R.id.empower_detail_deny);
        grantButton = findViewById(R.id.empower_detail_grant);
        titleAvatar = findViewById(R.id.empower_title_img);
        detailAvatar = findViewById(R.id.empower_detail_img);
        titleName = findViewById(R.id.empower_title_name);
        detailName = findViewById(R.id.empower_detail_name);
        detailMobile = findViewById(R.id.empower_detail_mobil);

        // Any JSONException, such as a missing "Mobile" key, skips the remaining display steps in
        // this block, but the button listeners below are still attached.
        try {
            JSONObject jsonObject = new JSONObject(infoJson);
                    // These fields are assigned before the mini app file is read, so they keep
                    // their values even if a later step in this block throws.
                    headPhoto = jsonObject.getString("HeadPhoto");
                    realName = jsonObject.getString("RealName");
                    mobile = jsonObject.getString("Mobile");
            String json = "";
            // Type "1" selects the folder named by the session id. Any other type, including null,
            // uses the cached name, reading MiniApp/<name>/MiniAppInfo.json under the external
            // files directory.
            if (Objects.equals(type, "1")){
                json = AppUtils.readFileText(context.getExternalFilesDir(null).getPath()+
                        "/MiniApp/"+ MainApplication.SessionState.sessionId +
                        "/MiniAppInfo.json");
            }else {
                json = AppUtils.readFileText(context.getExternalFilesDir(null).getPath()+
                        "/MiniApp/"+ MainApplication.CacheState.name +
                        "/MiniAppInfo.json");
            }
            JSONObject miniJsonObject = new JSONObject(json);
            String name = miniJsonObject.getString("miniAppName");
            String icon = miniJsonObject.getString("miniAppIcon");
            // The icon value is a path relative to the same mini app folder chosen above, so this
            // branch must stay in step with the file-reading branch.
            if (Objects.equals(type,"1")){
              Glide.with(this).load(context.getExternalFilesDir(null).getPath()+
                      "/MiniApp/"+ MainApplication.SessionState.sessionId +
                      "/"+icon).into(titleAvatar);
            }else {
                Glide.with(this).load(context.getExternalFilesDir(null).getPath()+
                        "/MiniApp/"+ MainApplication.CacheState.name +
                        "/"+icon).into(titleAvatar);
            }
            Glide.with(context).load(headPhoto).into(detailAvatar);
            detailName.setText(realName);
            detailMobile.setText(mobile);
            titleName.setText(name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //拒绝按钮点击事件
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback fires before dismiss, so it runs while the popup is still showing.
                callback.onFailure();
                dismiss();
            }
        });
        //同意按钮点击事件
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSuccess();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


}
