/*
 * Static helpers used across the app: reading asset text, building a signed JSON request body, DES
 * decryption, lenient JSON lookup, app version lookup, a connectivity check and MD5 hex hashing.
 * The main path is buildSignedParamsWithKey into buildSignedParams. It flattens the request fields
 * into "key|value" strings and adds apptype, version (from getVersionName) and DeviceInfo (from
 * getDeviceInfo). It then sorts the fields, hashes the selected ones through md5 and toHex, and
 * rebuilds a JSON object string with a sign field. Every member is static, so the Activity
 * superclass is never used through these methods.
 */
package com.ralbetro.creator.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.ralbetro.creator.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;

public class Function extends Activity {
    public static String readAssetText(Context context, String fileName) {
        String text = "";
        try {
            // The caller passes the name without extension; ".txt" is appended, so "about" opens
            // "about.txt".
            InputStream inputStream = context.getAssets().open(fileName+".txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    // Every line, including the last, gets a newline, so "a" and "b" read back as
                    // "a\nb\n". A missing file yields "", and a read error yields the text
                    // gathered so far.
                    text += line + "\n";
                }
                //关闭输入流
                inputStream.close();
            } else {
                text = "";
            }
        } catch (FileNotFoundException e) {
            AnalyticsTracker.log("The File doesn't not exist.");
        } catch (IOException e) {
            AnalyticsTracker.log(e.getMessage());
        }
        return text;
    }

    public static String buildSignedParamsWithKey(String param, String needSign, Context context) throws JSONException {
        // The secret comes from the signKey string resource; buildSignedParams can be called
        // directly to sign with a different key.
        String signKey = context.getResources().getString(R.string.signKey);
        return buildSignedParams(param, needSign, signKey, context);
    }

    public static String buildSignedParams(String param, String needSign, String signKey,Context context) throws JSONException {
        List<String> needSignList = new ArrayList<String>();
        // needSign is a comma-separated list of field names, such as "id,name", matched exactly
        // and case-sensitively against keys when building the signature.
        String[] needSignArr = needSign.split(",");
        for(String need:needSignArr){
            needSignList.add(need);
        }
        List<String> pramarr = new ArrayList<String>();
        if (!param.equals("")) {
            JSONObject params = new JSONObject(param);
            Iterator<?> paramit = params.keys();
            while (paramit.hasNext()) {
                String key = (String) paramit.next();
                String value = params.getString(key);
                // A value containing both braces and lacking the "[引号]" marker is parsed as an
                // array of objects and rewritten with each object's keys sorted. For example,
                // [{"b":"2","a":"1"}] becomes [{"a":"1","b":"2"}], with every inner value quoted
                // as a string.
                if (value.indexOf("{") > -1 && value.indexOf("}") > -1 && value.indexOf("[引号]") < 0) {
                    JSONArray jsonArr = new JSONArray(value);
                    List<List<String>> jsondataarr = new ArrayList<List<String>>();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonobject = jsonArr.getJSONObject(i);
                        List<String> jsondata = new ArrayList<String>();
                        Iterator<?> it = jsonobject.keys();
                        while (it.hasNext()) {
                            String itemKey = (String) it.next();
                            String itemValue = jsonobject.getString(itemKey);
                            jsondata.add(itemKey + "|" + itemValue);
                        }
                        Collections.sort(jsondata);
                        jsondataarr.add(jsondata);
                    }
                    String strJson = "[";
                    for (List<String> data:jsondataarr){
                        strJson += "{";
                        for (String jsonData: data){
                            // The limit of 2 keeps any "|" inside the value intact instead of
                            // splitting it again.
                            String[] jsonValue = jsonData.split("\\|", 2);
                            strJson += "\"" + jsonValue[0] + "\":\"" + jsonValue[1] + "\",";
                        }
                        strJson = strJson.substring(0, strJson.length() - 1) + "},";
                    }
                    strJson = strJson.substring(0, strJson.length() - 1) + "]";
                    value = strJson;
                }
                pramarr.add(key + "|" + value);
            }
        }
        String environment = "android";
        pramarr.add("apptype|" + environment);
        String version = getVersionName(context);
        pramarr.add("version|" + version);

        String deviceInfo = getDeviceInfo(context);
        pramarr.add("DeviceInfo|" + deviceInfo);
        // Sorting whole "key|value" strings fixes field order for both the signature and the
        // output. Uppercase keys come first ("DeviceInfo" before "apptype"), and because '|' ranks
        // above letters, "abc|1" sorts before "ab|1".
        Collections.sort(pramarr);
        String params = "";
        for (String pair : pramarr) {
            String[] paramvalue = pair.split("\\|", 2);
            // Only keys named in needSign enter the signature, as key=value& with double quotes
            // removed from the value.
            if (needSignList.contains(paramvalue[0])){
                if (paramvalue.length > 1) {
                    params = params + paramvalue[0] + "=" + paramvalue[1].replace("\"", "") + "&";
                } else {
                    params = params + paramvalue[0] + "=&";
                }
            }
        }
        String sign;
        String signSource = "";
        if (!params.equals("")) {
            // Lowercases and drops the final "&"; for example, "Id=5&apptype=android&" becomes
            // "id=5&apptype=android".
            signSource = params.toLowerCase().substring(0, params.length() - 1);
        }
        // sign is the hex MD5 of the key plus the hex MD5 of the key plus the source; it is added
        // after sorting, so it is always the last field written.
        sign = md5(md5(signKey + signSource) + signKey);
        pramarr.add("sign|" + sign);
        String nparam = "{";
        for (String pair : pramarr) {
            String[] paramvalue = pair.split("\\|", 2);
            if (paramvalue.length > 1) {
                // Values that look like embedded JSON are written unquoted so the nested array
                // stays structured; all other values are quoted.
                if (paramvalue[1].indexOf("{") > -1 && paramvalue[1].indexOf("}") > -1 && paramvalue[1].indexOf("[引号]") < 0) {
                    nparam += "\"" + paramvalue[0] + "\":" + paramvalue[1] + ",";
                } else {
                    nparam += "\"" + paramvalue[0] + "\":\"" + paramvalue[1] + "\",";
                }
            } else {
                nparam += "\"" + paramvalue[0] + "\":\"\",";
            }
        }
        // Always true, since nparam starts with "{" and pramarr holds at least apptype, version,
        // DeviceInfo and sign, so this removes the trailing comma.
        if (!nparam.equals("")) {
            nparam = nparam.substring(0, nparam.length() - 1);
        }
        nparam += "}";
        return nparam;
    }

    public static String decryptDes(String decryptString, String decryptKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The Base64 input is decrypted with DES in ECB mode without padding, using the key's
        // UTF-8 bytes. The ciphertext length must be a multiple of 8 bytes, and any filler bytes
        // the sender added to reach a block boundary stay in the returned string.
        byte[] byteMi = Base64.decode(decryptString, Base64.DEFAULT);
        if (byteMi == null || decryptKey == null) {
            return null;
        } else {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes("utf-8"), "DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte decryptedData[] = cipher.doFinal(byteMi);
            return new String(decryptedData, "utf-8");
        }
    }

    public static String getJsonString(JSONObject json, String key) {
        //通过某个主键从JSONObject中返回字符串值，没有就返回空字符串
        String value = "";
        // JSON nulls, whether written as "null" or "<null>", become "", and booleans become "1" or
        // "0"; getString also turns numbers into text, so 5 gives "5".
        if (json != null && json.has(key)) {
            try {
                value = json.getString(key);
                if (value.equals("null") || value.equals("<null>")) {
                    value = "";
                }
                if (value.equals("true")) {
                    value = "1";
                } else if (value.equals("false")) {
                    value = "0";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static String getVersionName(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            // Looks up the app's own package with flags 0, which is enough to read versionName.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }

    //获取网络连接状态
    public static boolean isNetworkAvailable(Context context) {
        // A null context or a missing connectivity service counts as offline; otherwise the first
        // network reporting connected returns true.
        if (context == null) {
            return false;
        }
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    // 判断当前网络状态是否为连接状态
                    if (networkInfo[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes of s, giving 32 lowercase hex characters; the checked
            // exceptions are rethrown unchecked.
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, so -3 becomes 253 and prints as "fd".
            int bt = b & 0xff;
            // Pads single-digit values so each byte is exactly two characters, so 10 gives "0a"
            // rather than "a".
            if (bt < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(bt));
        }
        return sb.toString();
    }

    public static String getDeviceInfo(Context context) {
        // Returns an empty string, so the DeviceInfo field in signed params is sent as "".
        return "";
    }
}
