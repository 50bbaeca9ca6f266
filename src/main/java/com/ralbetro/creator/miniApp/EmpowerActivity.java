/*
 * Shows three switches for one mini app (photo, camera, location) and stores their state as a JSON
 * object of "true"/"false" strings under "empower" in the MMKV store "miniapp" plus the intent's
 * "id". onCreate loads that JSON, falling back to an empty object when the stored value is empty
 * or cannot be parsed. bind then wires each switch, and every toggle rewrites the whole object
 * through save.
 */
package com.ralbetro.creator.miniApp;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.ParentActivity;
import com.ralbetro.creator.tool.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序授权管理：相册、相机、位置（存于 MMKV "miniapp" + id 的 empower）
 */
public class EmpowerActivity extends ParentActivity {
    public String store;
    public JSONObject empower;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empower);
        // A missing "id" extra is concatenated as null, giving the store name "miniappnull".
        store = "miniapp" + getIntent().getStringExtra("id");
        String saved = (String) AppUtils.getMmkvValue(this, store, "empower", AppUtils.StorageType.String);
        try {
            empower = new JSONObject("".equals(saved) ? "{}" : saved);
        } catch (JSONException e) {
            empower = new JSONObject();
        }
        bind(R.id.empower_photo, "photo");
        bind(R.id.empower_camera, "camera");
        bind(R.id.empower_location, "location");
    }

    public final void bind(int id, String type) {
        CompoundButton button = findViewById(id);
        button.setChecked("true".equals(empower.optString(type)));
        // An absent or non-"true" key shows unchecked and is saved as "false" at once, so all
        // three keys exist in storage after onCreate; the listener is attached afterwards, so this
        // write is not repeated.
        save(type, button.isChecked());
        button.setOnCheckedChangeListener((view, checked) -> save(type, checked));
    }

    /** 三项都写入，getMiniAppPermission 读取时每项都要有 */
    public final void save(String type, boolean granted) {
        try {
            empower.put(type, String.valueOf(granted));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        AppUtils.putMmkvValue(this, store, "empower", empower.toString());
    }
}
