/*
 * Shows a dark-themed message box with a single close button; a null message shows nothing at all.
 */
package com.tormeto.mct.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.tormeto.mct.R;

public class InfoDialog 
{
	public static void showDialog(Context context, String message)
	{
		if(message != null)
		{
			new MaterialDialog.Builder(context)
		        .theme(Theme.DARK)
		        .backgroundColorRes(R.color.app_background)
		        .content(message)
		        .positiveText("Đóng")
		        .show();
		}
	}
}
