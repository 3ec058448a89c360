package com.alvoria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alvoria.activity.R;

/**
 * 统一样式的提示对话框
 */
public class DialogUtil {

	public static AlertDialog showKXAlertDialog(Context context, int msgId, int posTextId, int negTextId,
			DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener) {
		return new AlertDialog.Builder(context).setTitle(R.string.hint).setMessage(msgId)
				.setPositiveButton(posTextId, posListener).setNegativeButton(negTextId, negListener).show();
	}

	public static AlertDialog showKXAlertDialog(Context context, int msgId, DialogInterface.OnClickListener listener) {
		return showKXAlertDialog(context, context.getString(msgId), listener);
	}

	public static AlertDialog showKXAlertDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(R.string.hint).setMessage(msg)
				.setPositiveButton(R.string.ok, listener).show();
	}
}
