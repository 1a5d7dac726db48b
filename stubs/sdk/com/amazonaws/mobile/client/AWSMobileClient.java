// Stand-in for the AWS Mobile SDK (Cognito sign-in): keeps accounts on this phone in the
// SharedPreferences file "aws_accounts" (password as a SHA-256 hex hash) together with the
// signed-in session, so the session survives a restart of the app. Sign-up refuses a password that
// starts or ends with whitespace, as Cognito's SignUp does, and confirms new accounts at once
// unless the system property "cognito.autoConfirm" is "false".
package com.amazonaws.mobile.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.amazonaws.mobile.config.AWSConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AWSMobileClient implements AWSCredentialsProvider {
    private static final String PREFS = "aws_accounts";
    private static final String SESSION_USER = "session.user";
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private final List<UserStateListener> listeners = new CopyOnWriteArrayList<>();
    private final AWSConfiguration configuration = new AWSConfiguration();
    private volatile Context context;

    private AWSMobileClient() {
    }

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    /**
     * Only the stored session decides the starting state here and no configuration file is read,
     * while the SDK loads its settings from awsconfiguration.json.
     */
    public void initialize(Context context, final Callback<UserStateDetails> callback) {
        this.context = context.getApplicationContext();
        final UserState state = getUsername() != null ? UserState.SIGNED_IN : UserState.SIGNED_OUT;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(new UserStateDetails(state));
            }
        });
    }

    public void addUserStateListener(UserStateListener listener) {
        listeners.add(listener);
    }

    public boolean removeUserStateListener(UserStateListener listener) {
        return listeners.remove(listener);
    }

    public AWSConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The userAttributes and validationData are ignored here, while the SDK sends them to the
     * Cognito user pool with the sign-up.
     */
    public void signUp(final String username, final String password, Map<String, String> userAttributes,
                       Map<String, String> validationData, final Callback<SignUpResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SignUpResult result;
                try {
                    if (!password.matches("^[\\S]+.*[\\S]+$")) {
                        throw new Exception("1 validation error detected: Value at 'password' failed to satisfy constraint: Member must satisfy regular expression pattern: ^[\\S]+.*[\\S]+$");
                    }
                    synchronized (AWSMobileClient.this) {
                        SharedPreferences prefs = prefs();
                        if (prefs.contains("pw." + username)) {
                            throw new Exception("An account with the given email already exists.");
                        }
                        boolean confirmed = Boolean.parseBoolean(System.getProperty("cognito.autoConfirm", "true"));
                        prefs.edit().putString("pw." + username, sha256(password))
                                .putBoolean("confirmed." + username, confirmed).commit();
                        result = new SignUpResult(confirmed, confirmed ? null : delivery(username));
                    }
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onResult(result);
            }
        }).start();
    }

    /**
     * No code is sent here, while the SDK has Cognito deliver a new confirmation code.
     */
    public void resendSignUp(final String username, final Callback<SignUpResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = prefs();
                    if (!prefs.contains("pw." + username)) {
                        throw new Exception("User does not exist.");
                    }
                    if (prefs.getBoolean("confirmed." + username, false)) {
                        throw new Exception("User is already confirmed.");
                    }
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onResult(new SignUpResult(false, delivery(username)));
            }
        }).start();
    }

    /**
     * The validationData is ignored, and failures here are plain Exceptions with Cognito-like
     * messages rather than the SDK's typed exceptions such as UserNotFoundException.
     */
    public void signIn(final String username, final String password, Map<String, String> validationData,
                       final Callback<SignInResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = prefs();
                    String hash = prefs.getString("pw." + username, null);
                    if (hash == null) {
                        throw new Exception("User does not exist.");
                    }
                    if (!hash.equals(sha256(password))) {
                        throw new Exception("Incorrect username or password.");
                    }
                    if (!prefs.getBoolean("confirmed." + username, false)) {
                        throw new Exception("User is not confirmed.");
                    }
                    prefs.edit().putString(SESSION_USER, username)
                            .putString("session.id", newId())
                            .putString("session.keyId", "ASIA" + newId().substring(0, 16).toUpperCase())
                            .putString("session.secret", newId()).commit();
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                notifyListeners(UserState.SIGNED_IN);
                callback.onResult(new SignInResult(SignInState.DONE));
            }
        }).start();
    }

    public void signOut() {
        if (context == null) {
            return;
        }
        prefs().edit().remove(SESSION_USER).remove("session.id").remove("session.keyId").remove("session.secret")
                .commit();
        notifyListeners(UserState.SIGNED_OUT);
    }

    public String getUsername() {
        return context == null ? null : prefs().getString(SESSION_USER, null);
    }

    /**
     * The id token here is a random 32-digit hex string, not a signed JWT as Cognito issues, and
     * there is no access or refresh token.
     */
    public Tokens getTokens() throws Exception {
        if (getUsername() == null) {
            throw new Exception("No cached session.");
        }
        return new Tokens(prefs().getString("session.id", null));
    }

    public AWSCredentials getAWSCredentials() {
        return getCredentials();
    }

    /**
     * These keys are random ids made at sign-in, with no session token, while the SDK gets
     * temporary credentials from a Cognito identity pool.
     */
    @Override
    public AWSCredentials getCredentials() {
        if (getUsername() == null) {
            throw new IllegalStateException("No cached session.");
        }
        final String keyId = prefs().getString("session.keyId", null);
        final String secret = prefs().getString("session.secret", null);
        return new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return keyId;
            }

            @Override
            public String getAWSSecretKey() {
                return secret;
            }
        };
    }

    private SharedPreferences prefs() {
        if (context == null) {
            throw new IllegalStateException("AWSMobileClient is not initialized.");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void notifyListeners(UserState state) {
        UserStateDetails details = new UserStateDetails(state);
        for (UserStateListener listener : listeners) {
            listener.onUserStateChanged(details);
        }
    }

    private static UserCodeDeliveryDetails delivery(String username) {
        return new UserCodeDeliveryDetails(username, "EMAIL");
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
