/*
 * Shows a non-cancelable form that takes a device name and a gateway id, registers the device for
 * the signed-in AWS user, and passes the fetched DeviceInfo to an optional callback. The
 * constructor builds the view, wires the buttons and displays the dialog itself. The callback set
 * through the chained callback() method is therefore read only later, when a button is pressed.
 * Pressing done chains two requests: addDevice2 and then, if it yields a mac, getDeviceInfo. The
 * progress indicator opened before the first request stays open until one of the two ends.
 */
package com.tormeto.mct.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.tormeto.mct.R;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;

public class AddDeviceDialog extends Dialog 
{
	/**
	 * Returns a dialog that is already visible; chain callback() on the result to receive the
	 * outcome.
	 */
	public static AddDeviceDialog show(Context context, String gatewayID)
	{
		return new AddDeviceDialog(context, gatewayID);
	}
	
	private SimpleCallback<DeviceInfo> callback;
	public AddDeviceDialog callback(SimpleCallback<DeviceInfo> callback)
	{
		this.callback = callback;
		return this;
	}
	
	private AddDeviceDialog(@NonNull Context context, String gatewayID) 
	 {
		super(context, R.style.TransparentProgressDialog);
		WindowManager.LayoutParams wlmp = this.getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		this.getWindow().setAttributes(wlmp);
		this.setTitle(null);
		this.setCancelable(false);
		this.setOnCancelListener(null);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_device, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(view, params);
	    
	    final EditText nameBox = view.findViewById(R.id.name);
	    final EditText gatewayidBox = view.findViewById(R.id.gatewayid);
	    // A non-empty gateway id prefills the field and locks it, so the user can only enter the
	    // name; null or an empty id leaves the field editable.
	    if(gatewayID != null && gatewayID.length() > 0)
		{
	    	gatewayidBox.setText(gatewayID);
	    	gatewayidBox.setEnabled(false);
	    }
	    
	    view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view)
			{
				dismiss();
				// Cancel reports null, so callers must treat a null DeviceInfo as nothing added.
				if(callback != null) callback.onResponse(null);
			}
		});
	    
	    view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				final String name = nameBox.getText().toString();
				final String mac = gatewayidBox.getText().toString();
				// Only the check trims the text; the values sent keep any surrounding spaces. A
				// blank field stops here with a toast and leaves the dialog open.
				if(mac.trim().length() == 0 || name.trim().length() == 0)
				{
					AppUtils.showToast(context, getContext().getString(R.string.fields_can_not_empty));
					return;
				}
				// Without a signed-in user name no request is made, and the form stays open.
				String userName = AWSMobileClient.getInstance().getUsername();
				if(userName == null)
				{
					AppUtils.showToast(context, getContext().getString(R.string.user_not_found));
					return;
				}
				Progress.open(context);
				ApiRequest.addDevice2(context, userName, mac, name, new Callback<String>() 
				{
					@Override
					public void onResponse(String mac, String message) throws Exception
					{
						// This mac is the server's reply and shadows the typed value; null means
						// the add step produced no device to look up.
						if(mac != null)
						{
							ApiRequest.getDeviceInfo(context, mac, new Callback<DeviceInfo>() 
							{
								@Override
								public void onResponse(DeviceInfo data, String message) throws Exception 
								{
									Progress.close();
									if(data != null)
									{
										dismiss();
										AppUtils.showToast(context, getContext().getString(R.string.add_device_success));
										if(callback != null) callback.onResponse(data);
									}
									else
									{
										// On a failed lookup the progress closes but the dialog
										// stays open, so the user can retry or cancel.
										AppUtils.showToast(context, getContext().getString(R.string.can_not_find_any_info_of_this_device));
									}
								}
							});
						}
						else
						{
							Progress.close();
							AppUtils.showToast(context, getContext().getString(R.string.can_not_find_any_info_of_this_device));						}
					}
				});
			}
		});
	    
	    AnimationUtils.startBounceAnimation(view);
	    show();
	 }
}
