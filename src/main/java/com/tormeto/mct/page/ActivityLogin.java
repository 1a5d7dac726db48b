/*
 * Login screen that validates the email and password fields, then signs in through
 * AWSMobileClient. The register link opens RegisterDialog and copies the returned credentials into
 * the fields, and a cached username pre-fills the email field. mobileSignin runs the asynchronous
 * sign-in and moves each callback onto the UI thread, where it closes the Progress indicator
 * opened by the click handler. On success it clears DeviceManager state and finishes with
 * RESULT_OK. An unconfirmed-user error triggers resendSignUp and shows where the code was sent.
 */
package com.tormeto.mct.page;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.tormeto.mct.NestApp;
import com.tormeto.mct.R;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.base.NestActivity;
import com.tormeto.mct.dialog.InfoDialog;
import com.tormeto.mct.dialog.RegisterDialog;
import com.tormeto.mct.model.holder.UserHolder;
import com.tormeto.mct.task.SimpleCallback;
import com.tormeto.mct.view.Progress;

import dev.as.core.AppUtils;

public class ActivityLogin extends NestActivity {

    private static final String TAG = "ActivityLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText emailView = findViewById(R.id.username);
        final EditText passwordView = findViewById(R.id.password);
        View registerView = findViewById(R.id.register);
        NestApp.underlineTextView(registerView);
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result leaves both fields untouched; otherwise email and password are
                // both filled, so the user can sign in right after registering.
                RegisterDialog.show(get(), new SimpleCallback<UserHolder>() {
                    @Override
                    public void onResponse(UserHolder data) {
                        if (data != null) {
                            emailView.setText(data.email);
                            passwordView.setText(data.password);
                        }
                    }
                });
            }
        });

        // getUsername is null when no user is cached, and the field then keeps its layout text.
        String username = AWSMobileClient.getInstance().getUsername();
        if(username != null){
            emailView.setText(username);
        }

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is not, so spaces in the password count
                // toward its length and are sent as typed.
                String username = emailView.getText().toString().trim();
                if (username.length() == 0) {
                    AppUtils.showToast(get(), getString(R.string.fields_can_not_empty));
                    return;
                }
                if (!AppUtils.isValidEmail(username)) {
                    AppUtils.showToast(get(), getString(R.string.email_is_invalid));
                    return;
                }
                String password = passwordView.getText().toString();
                if (password.length() < 6) {
                    AppUtils.showToast(get(), "Mật khẩu cần ít nhất 6 ký tự!");
                    return;
                }
                // Every path in both mobileSignin callbacks calls Progress.close, which balances
                // this open.
                Progress.open(get());
                mobileSignin(username, password);
            }
        });
    }

    /**
     * usr is final because the error callback reuses it for resendSignUp.
     */
    public void mobileSignin(final String usr, String pwd) {
        AWSMobileClient.getInstance().signIn(usr, pwd, null, new com.amazonaws.mobile.client.Callback<SignInResult>() {
            @Override
            public void onResult(final SignInResult signInResult) {
                // SDK callbacks are not guaranteed to run on the UI thread, and toasts, Progress
                // and finish need it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Sign-in callback state: " + signInResult.getSignInState());
                        Progress.close();
                        // Only DONE completes the login. SMS_MFA and NEW_PASSWORD_REQUIRED just
                        // show a toast and leave the screen open, and no challenge is answered
                        // here.
                        switch (signInResult.getSignInState()) {
                            case DONE:
                                AppUtils.showToast(get(), getString(R.string.login_success));
                                    // DeviceManager.clear runs before setResult and finish; if it
                                    // throws, the exception is only printed, both calls are
                                    // skipped and the activity stays open.
                                    try {
                                        DeviceManager.clear(get());
                                        setResult(RESULT_OK);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                break;
                            case SMS_MFA:
                                AppUtils.showToast(get(),"Please confirm sign-in with SMS.");
                                break;
                            case NEW_PASSWORD_REQUIRED:
                                AppUtils.showToast(get(),"Please confirm sign-in with new password.");
                                break;
                            default:
                                AppUtils.showToast(get(),"Unsupported sign-in confirmation: " + signInResult.getSignInState());
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Sign-in error", e);
                        Progress.close();
                        // Errors are recognised by a substring match against string resources.
                        // These two cases get their own handling, and any other error shows its
                        // message.
                        if (e != null) {
                            // The match requires the resource text to appear verbatim inside the
                            // SDK's exception message.
                            if (e.getMessage() != null && e.getMessage().contains(getString(R.string.user_not_confirmed))) {
                                // Progress is reopened for the resend, and both resend callbacks
                                // close it again.
                                Progress.open(ActivityLogin.this);
                                AWSMobileClient.getInstance().resendSignUp(usr, new com.amazonaws.mobile.client.Callback<SignUpResult>() {
                                    @Override
                                    public void onResult(final SignUpResult result) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The delivery medium and destination come from the
                                                // resend result; the destination is also placed in
                                                // the dialog text.
                                                Log.e(TAG,
                                                        "A verification code has been sent via" + result.getUserCodeDeliveryDetails().getDeliveryMedium() +
                                                                " at " + result.getUserCodeDeliveryDetails().getDestination());
                                                Progress.close();
                                                InfoDialog.showDialog(ActivityLogin.this,
                                                        "Một email đã được gửi đến"+result.getUserCodeDeliveryDetails().getDestination()+".\nLàm theo hướng dẫn để hoàn tất tất quá tình đăng ký.");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(final Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e(TAG, e.toString());
                                                Progress.close();
                                                // A resend failure shows a fixed toast, and the
                                                // original sign-in error is not shown.
                                                AppUtils.showToast(ActivityLogin.this, "Lỗi xác thực!");
                                            }
                                        });
                                    }
                                });

                            } else if (e.getMessage() != null && e.getMessage().contains(getString(R.string.user_not_exist))) {
                                // A nonexistent account gets a fixed message instead of the SDK's
                                // text.
                                AppUtils.showToast(ActivityLogin.this, "Tài khoản không tồn tại.");
                            } else {
                                // Any other error shows the raw exception message.
                                AppUtils.showToast(ActivityLogin.this, e.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }
}
