/*
 * Positioned popup that shows one message string in a text view and spans the full screen width.
 */
package com.ralbetro.creator.customView;

import android.content.Context;
import android.widget.TextView;

import com.ralbetro.creator.R;
import com.lxj.xpopup.core.PositionPopupView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class NotificationMsgPopup extends PositionPopupView {

    /**
     * 显示的消息
     */
    public String message;

    /**
     * 消息显示控件
     */
    public TextView messageView;

    /**
     * Popup构造函数
     * @param context 上下文
     * @param message 显示的消息
     */
    public NotificationMsgPopup(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public int getImplLayoutId() {
        return R.layout.popup_notification_msg;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messageView = findViewById(R.id.tv_notification_msg);
        // The text is set only here, so the message is fixed once the popup is created, and
        // changing the field afterwards does not update the view.
        messageView.setText(message);
    }

    @Override
    public int getPopupWidth() {
        return QMUIDisplayHelper.getScreenWidth(getContext());
    }
}
