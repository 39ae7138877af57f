/*
 * Confirmation dialog built on the BaseDialog style from the dialog_confirm layout, with the
 * message and both button captions set from the arguments. The short constructor supplies default
 * Chinese captions for cancel and OK.
 */
package com.calleno.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calleno.R;

/**
 * A message with a cancel and an OK button. OK runs the given listener, then closes the dialog;
 * cancel only closes it.
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, String msg, View.OnClickListener okListener) {
		this(context, msg, "取消", "确定", okListener);
	}

	public ConfirmDialog(Context context, String msg, String cancelText, String okText,
			final View.OnClickListener okListener) {
		super(context, R.style.BaseDialog);
		setContentView(R.layout.dialog_confirm);
		TextView tvMsg = (TextView) findViewById(R.id.tvMsg);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnOK = (Button) findViewById(R.id.btnOK);
		tvMsg.setText(msg);
		btnCancel.setText(cancelText);
		btnOK.setText(okText);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// okListener may be null, making OK act like cancel.
				if (okListener != null) {
					// The listener runs while the dialog is still showing, so it can read the
					// dialog's state before the dismiss below.
					okListener.onClick(v);
				}
				dismiss();
			}
		});
	}
}
