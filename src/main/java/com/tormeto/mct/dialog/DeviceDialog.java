/*
 * Lists the user's devices and, when one is picked, fetches its DeviceInfo and passes it to an
 * optional callback. The array given to the constructor backs the list and is indexed directly by
 * the clicked position, so it must not change while the dialog is open. The dialog is not
 * cancelable and dismisses itself only after a successful lookup. The constructor does not call
 * show(), so the caller displays the returned dialog.
 */
package com.tormeto.mct.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tormeto.mct.R;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.model.DeviceInfo;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;

public class DeviceDialog extends Dialog 
{
	public static DeviceDialog show(Context context, UserDevices[] userDevices)
	{
		return new DeviceDialog(context, userDevices);
	}
	
	private SimpleCallback<DeviceInfo> callback;
	public DeviceDialog callback(SimpleCallback<DeviceInfo> callback)
	{
		this.callback = callback;
		return this;
	}
	
	private DeviceDialog(@NonNull Context context, UserDevices[] userDevices) 
	 {
		super(context, R.style.TransparentProgressDialog);
		WindowManager.LayoutParams wlmp = this.getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		this.getWindow().setAttributes(wlmp);
		this.setTitle(null);
		this.setCancelable(false);
		this.setOnCancelListener(null);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_device, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(view, params);
		ListView listView = view.findViewById(R.id.listView);
		// The raw ArrayAdapter renders each element's toString() into the cell_device layout.
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.cell_device, userDevices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				// The adapter wraps this same array, so the clicked position maps one to one onto
				// its index.
				final UserDevices uD = userDevices[position];
				Progress.open(context);
				ApiRequest.getDeviceInfo(context, uD.device, new Callback<DeviceInfo>() 
				{
					@Override
					public void onResponse(DeviceInfo data, String message) throws Exception 
					{
						Progress.close();
						if(data != null)
						{
							// The picked device id is written into mac, replacing whatever the
							// response held, so the callback receives an info object tied to the
							// chosen device.
							data.mac = uD.device;
							dismiss();
							if(callback != null) callback.onResponse(data);
						}
						else
						{
							// On failure the list stays open, so another device can be chosen.
							AppUtils.showToast(context, getContext().getString(R.string.can_not_find_any_info_of_this_device));
						}
					}
				});
				
			}
		});
	    AnimationUtils.startBounceAnimation(view);
	 }
}
