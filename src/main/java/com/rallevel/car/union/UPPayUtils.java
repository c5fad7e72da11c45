/*
 * Builds and shows an alert dialog in one call, adding each part only when its text is non-null.
 */
package com.rallevel.car.union;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class UPPayUtils {

    /**
     * 显示对话框；为 null 的文字不显示对应部分
     */
    public static void showAlertDlg(Context context, String title, String msg,
            String positive, OnClickListener okListener, String negative,
            OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null)
            builder.setTitle(title);
        if (msg != null)
            builder.setMessage(msg);
        if (positive != null)
            builder.setPositiveButton(positive, okListener);
        if (negative != null)
            builder.setNegativeButton(negative, cancelListener);
        // show() both creates and displays the dialog. A button added with a null listener just
        // closes the dialog.
        builder.show();
    }
}
