/*
 * Picture-source dialog on the BaseDialog style: it only wires the three buttons of dialog_add_pic
 * to one listener, so the choice and the closing are left to the caller.
 */
package com.calleno.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.calleno.R;

/**
 * Choice between the album, the camera and cancel. All three buttons go to the given listener,
 * which tells them apart by id (btn_select_pic, btn_camera_pic, btn_cancel_pic).
 */
public class SelectPicDialog extends Dialog {

	public SelectPicDialog(Context context, View.OnClickListener listener) {
		super(context, R.style.BaseDialog);
		setContentView(R.layout.dialog_add_pic);
		findViewById(R.id.btn_select_pic).setOnClickListener(listener);
		findViewById(R.id.btn_camera_pic).setOnClickListener(listener);
		findViewById(R.id.btn_cancel_pic).setOnClickListener(listener);
	}
}
