/*
 * Builds and shows a centred progress dialog from a custom style and layout, with an optional
 * message and a key listener supplied by the caller.
 */
package com.dallarex.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallarex.beacon.temp.R;

/**
 * 对话框帮助类
 */
public class DialogHelper extends Dialog {

    public DialogHelper(Context context, int i) {
        super(context, i);
    }

    /**
     * 显示对话框
     *
     * @param context           上下文
     * @param message           信息
     * @param cancelable        是否可以取消
     * @param cancelListener    取消监听器
     * @return 对话框
     */
    public static DialogHelper createProgressDialog(Context context, CharSequence message, boolean cancelable, OnKeyListener cancelListener) {
        // The Custom_Progress style is applied through the two-argument Dialog constructor.
        DialogHelper dialog = new DialogHelper(context, R.style.Custom_Progress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_custom);
        // A null or empty message hides the text view entirely instead of leaving a blank line.
        if (message == null || message.length() == 0) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        // Touching outside never dismisses the dialog; back-key handling depends only on the
        // cancelable flag and the listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        //监听回退按钮
        dialog.setOnKeyListener(cancelListener);
        //设置居中
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The gravity and dim changes sit in the same attributes object, and setAttributes applies
        // them to the window.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        //设置背景层透明度
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        // The dialog is already showing on return; the caller keeps the reference to dismiss it.
        dialog.show();
        return dialog;
    }
}
