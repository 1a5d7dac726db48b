/*
 * Collects an email and a password entered twice, checks them locally, and signs the user up
 * through AWSMobileClient. The SDK's result and error handlers are moved onto the UI thread before
 * they touch the progress indicator, toasts or the dialog. Three outcomes close the form and
 * return the typed email and password through the callback. These are a sign-up that still needs
 * confirmation (after an info dialog names where the code was sent), a sign-up already confirmed,
 * and an error whose message contains the already-exists string resource. The callback is passed
 * in at construction, and the constructor displays the dialog itself.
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

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.tormeto.mct.R;
import com.tormeto.mct.model.holder.UserHolder;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.util.AnimationUtils;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;
import dev.as.core.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterDialog extends Dialog 
{
	/**
	 * Returns a dialog that is already shown; callback may be null, in which case results are only
	 * shown on screen.
	 */
	public static RegisterDialog show(final Context context, final SimpleCallback<UserHolder> callback)
	{
		return new RegisterDialog(context, callback);
	}
	
	
	private RegisterDialog(@NonNull final Context context, final SimpleCallback<UserHolder> callback) 
	 {
		super(context, R.style.TransparentProgressDialog);
		WindowManager.LayoutParams wlmp = this.getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		this.getWindow().setAttributes(wlmp);
		this.setTitle(null);
		this.setCancelable(false);
		this.setOnCancelListener(null);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_register, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(view, params);
		final EditText emailView = view.findViewById(R.id.username);
	    final EditText passwordView = view.findViewById(R.id.password);
	    final EditText passwordView2 = view.findViewById(R.id.password2);
	    // Cancel closes the form without calling the callback.
	    view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
	    view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View view) 
			{
				// Only the email is trimmed. The passwords are read as typed, so spaces count
				// toward the length and must match exactly.
				final String email = emailView.getText().toString().trim();
				// Checks run in order and stop at the first failure with a toast, e.g. "abc"
				// passes this check but fails the isValidEmail check below.
				if(email.length() == 0)
				{
					AppUtils.showToast(context, "Email không hợp lệ!");
					return;
				}
				if(!AppUtils.isValidEmail(email))
				{
					AppUtils.showToast(context, "Email không hợp lệ!");
					return;
				}
				final String password = passwordView.getText().toString();
				if(password.length() == 0)
				{
					AppUtils.showToast(context, "Mật khẩu không hợp lệ!");
					return;
				}
				// e.g. "12345" is rejected here, while "123456" passes.
				if(password.length() < 6)
				{
					AppUtils.showToast(context, "Mật khẩu cần ít nhất 6 ký tự!");
					return;
				}
				String password2 = passwordView2.getText().toString();
				if(password2.length() == 0)
				{
					AppUtils.showToast(context, "Mật khẩu xác nhận không hợp lệ!");
					return;
				}
				if(!password.equals(password2))
				{
					AppUtils.showToast(context, "Mật khẩu xác nhận không hợp lệ!");
					return;
				}
				Progress.open(context);
				// No extra user attributes are sent with the sign-up.
				Map<String, String> attributes = new HashMap(); 
				AWSMobileClient.getInstance().signUp(email, password, attributes, null, new Callback<SignUpResult>() 
				{
					@Override
					public void onResult(final SignUpResult signUpResult) 
					{
						// Toasts, the progress indicator and dismiss() must run on the Android
						// main thread, so the handler's work is posted there.
						ThreadUtils.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								if (AppUtils.isDebugMode())
								{
									LogUtils.error("RegisterDialog", "Sign-up callback state: " + signUpResult.getConfirmationState());
								}
								Progress.close();
								// A false confirmation state means the account still has to be
								// confirmed with a code sent to the destination in the delivery
								// details.
								if (!signUpResult.getConfirmationState()) 
								{
									final UserCodeDeliveryDetails details = signUpResult.getUserCodeDeliveryDetails();
									if (AppUtils.isDebugMode())
									{
										LogUtils.error("RegisterDialog", "Confirm sign-up with: " + details.getDestination());
									}
									Progress.close();
									dismiss();
									InfoDialog.showDialog(context, "Một email đã được gửi đến " + details.getDestination() + ".\nLàm theo hướng dẫn để hoàn tất tất quá tình đăng ký.");
									if(callback != null) 
									{
										UserHolder holder = new UserHolder();
										holder.email = email;
										holder.password = password;
										callback.onResponse(holder);
									}
								}
								else
								{
									// An already confirmed sign-up closes the form and returns the
									// credentials without the info dialog.
									if (AppUtils.isDebugMode())
									{
										LogUtils.error("RegisterDialog", "Sign-up done.");
									}
									Progress.close();
									dismiss();
									if(callback != null) 
									{
										UserHolder holder = new UserHolder();
										holder.email = email;
										holder.password = password;
										callback.onResponse(holder);
									}
								}
							}
						});
					}
					
					@Override
					public void onError(final Exception exception) 
					{
						ThreadUtils.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
								if (AppUtils.isDebugMode())
								{
									LogUtils.error("RegisterDialog", "Sign-up error " + exception.getMessage());
								}
								Progress.close();
								// Only an "already exists" error, found by matching the message
								// text against a string resource, is treated like success and
								// returns the credentials. Any other error shows its message and
								// leaves the form open.
								if(exception != null && exception.getMessage() != null && exception.getMessage().contains(context.getString(R.string.email_allready_exists)))
								{
									AppUtils.showToast(context, "Email đã được sử dụng.");
									dismiss();
									if(callback != null) 
									{
										UserHolder holder = new UserHolder();
										holder.email = email;
										holder.password = password;
										callback.onResponse(holder);
									}
								}
								else if(exception != null)
								{
									// Any other error shows its message and keeps the form open
									// for correction.
									AppUtils.showToast(context, exception.getMessage());
								}
							}
						});
					}
				});
				
			}
		});
	    AnimationUtils.startBounceAnimation(view);
	    show();
	 }
}
