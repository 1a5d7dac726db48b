/*
 * Lets the user rename the four channels of a device and each channel's left and right side, then
 * returns the names in a new UserDevices through an optional callback. Twelve labels start from
 * the matching name fields and fall back to fixed default text when a field is null. One shared
 * listener opens an input dialog for whichever label was tapped and writes the entry back into it.
 * The labels themselves therefore hold the edited state until done copies them out. The
 * constructor does not call show(), so the caller must show the returned dialog.
 */
package com.tormeto.mct.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.tormeto.mct.R;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;

public class AudioNameDialog extends Dialog 
{
	
	/**
	 * Builds the dialog without displaying it; chain callback() and then call show().
	 */
	public static AudioNameDialog init(Context context, UserDevices userDevices)
	{
		return new AudioNameDialog(context, userDevices);
	}
	
	private SimpleCallback<UserDevices> callback;
	public AudioNameDialog callback(SimpleCallback<UserDevices> callback)
	{
		this.callback = callback;
		return this;
	}
	
	/**
	 * userDevices must be non-null, because its fields are read here to fill the labels and again
	 * when done is pressed.
	 */
	private AudioNameDialog(@NonNull Context context, UserDevices userDevices) 
	{
		super(context, R.style.TransparentProgressDialog);
		WindowManager.LayoutParams wlmp = this.getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		this.getWindow().setAttributes(wlmp);
		this.setTitle(null);
		this.setCancelable(false);
		this.setOnCancelListener(null);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_audio_name, null);
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(view, params);
		final TextView tvChan1 = view.findViewById(R.id.channel1);
		final TextView tvChan1Left = view.findViewById(R.id.channel1Left);
		final TextView tvChan1Right = view.findViewById(R.id.channel1Right);
		final TextView tvChan2 = view.findViewById(R.id.channel2);
		final TextView tvChan2Left = view.findViewById(R.id.channel2Left);
		final TextView tvChan2Right = view.findViewById(R.id.channel2Right);
		final TextView tvChan3 = view.findViewById(R.id.channel3);
		final TextView tvChan3Left = view.findViewById(R.id.channel3Left);
		final TextView tvChan3Right = view.findViewById(R.id.channel3Right);
		final TextView tvChan4 = view.findViewById(R.id.channel4);
		final TextView tvChan4Left = view.findViewById(R.id.channel4Left);
		final TextView tvChan4Right = view.findViewById(R.id.channel4Right);
		// Only null falls back to the default label; an empty string is kept, so such a label
		// starts with no text.
		tvChan1.setText(userDevices.channel1Name == null ? "Kênh 1" : userDevices.channel1Name);
		tvChan1Left.setText(userDevices.channel1LeftName == null ? "Trái" : userDevices.channel1LeftName);
		tvChan1Right.setText(userDevices.channel1RightName == null ? "Phải" : userDevices.channel1RightName);
		tvChan2.setText(userDevices.channel2Name == null ? "Kênh 2" : userDevices.channel2Name);
		tvChan2Left.setText(userDevices.channel2LeftName == null ? "Trái" : userDevices.channel2LeftName);
		tvChan2Right.setText(userDevices.channel2RightName == null ? "Phải" : userDevices.channel2RightName);
		tvChan3.setText(userDevices.channel3Name == null ? "Kênh 3" : userDevices.channel3Name);
		tvChan3Left.setText(userDevices.channel3LeftName == null ? "Trái" : userDevices.channel3LeftName);
		tvChan3Right.setText(userDevices.channel3RightName == null ? "Phải" : userDevices.channel3RightName);
		tvChan4.setText(userDevices.channel4Name == null ? "Kênh 4" : userDevices.channel4Name);
		tvChan4Left.setText(userDevices.channel4LeftName == null ? "Trái" : userDevices.channel4LeftName);
		tvChan4Right.setText(userDevices.channel4RightName == null ? "Phải" : userDevices.channel4RightName);
		// Tapping a name opens an input dialog to rename it
		View.OnClickListener vOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// The input starts with the label's current text. Empty input is not allowed, and
				// inputRange(1, 15) keeps a confirmed name between 1 and 15 characters.
				new MaterialDialog.Builder(context)
		        .theme(Theme.DARK)
		        .backgroundColorRes(R.color.app_background)
		        .input("", ((TextView)view).getText(), false, new MaterialDialog.InputCallback()
		        {
		             @Override
		             public void onInput(@NonNull MaterialDialog dialog, CharSequence input) 
		             {
		            	 ((TextView)view).setText(input);
		             }
		        })
		        .inputRange(1, 15)
		        .show();
			}
		};
		// All twelve labels share one listener, which casts the clicked view to TextView, so it
		// must only be attached to TextViews.
		tvChan1.setOnClickListener(vOnClickListener);
		tvChan1Left.setOnClickListener(vOnClickListener);
		tvChan1Right.setOnClickListener(vOnClickListener);
		tvChan2.setOnClickListener(vOnClickListener);
		tvChan2Left.setOnClickListener(vOnClickListener);
		tvChan2Right.setOnClickListener(vOnClickListener);
		tvChan3.setOnClickListener(vOnClickListener);
		tvChan3Left.setOnClickListener(vOnClickListener);
		tvChan3Right.setOnClickListener(vOnClickListener);
		tvChan4.setOnClickListener(vOnClickListener);
		tvChan4Left.setOnClickListener(vOnClickListener);
		tvChan4Right.setOnClickListener(vOnClickListener);
		view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				// A fresh object is returned and the one passed in is left unchanged. Identity and
				// status fields are copied across, and all twelve names come from the labels. An
				// untouched label returns its default text, e.g. a null channel3Name comes back as
				// the channel 3 default rather than null.
				UserDevices userDevicesReturn = new UserDevices();
				userDevicesReturn.device = userDevices.device;
				userDevicesReturn.namedevice = userDevices.namedevice;
				userDevicesReturn.active = userDevices.active;
				userDevicesReturn.hardware = userDevices.hardware;
				userDevicesReturn.firmware = userDevices.firmware;
				userDevicesReturn.available = userDevices.available;
				userDevicesReturn.channel1Name = tvChan1.getText().toString();
				userDevicesReturn.channel1LeftName = tvChan1Left.getText().toString();
				userDevicesReturn.channel1RightName = tvChan1Right.getText().toString();
				userDevicesReturn.channel2Name = tvChan2.getText().toString();
				userDevicesReturn.channel2LeftName = tvChan2Left.getText().toString();
				userDevicesReturn.channel2RightName = tvChan2Right.getText().toString();
				userDevicesReturn.channel3Name = tvChan3.getText().toString();
				userDevicesReturn.channel3LeftName = tvChan3Left.getText().toString();
				userDevicesReturn.channel3RightName = tvChan3Right.getText().toString();
				userDevicesReturn.channel4Name = tvChan4.getText().toString();
				userDevicesReturn.channel4LeftName = tvChan4Left.getText().toString();
				userDevicesReturn.channel4RightName = tvChan4Right.getText().toString();
				dismiss();
				if(callback != null) callback.onResponse(userDevicesReturn);
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view)
			{
				// Cancel only dismisses; the callback is not invoked, so the caller gets no signal
				// that editing was abandoned.
				dismiss();
			}
		});
		AnimationUtils.startBounceAnimation(view);
	 }
}
