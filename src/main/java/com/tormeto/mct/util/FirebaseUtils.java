/*
 * Registers this device's push token as an Amazon SNS platform endpoint and subscribes that
 * endpoint to a topic named after the signed-in user. The endpoint ARN is kept in the private
 * "firebase_store" preferences. registerWithSNS reads it first and reuses it, createEndpoint saves
 * it after each creation or recovery, and clear removes it and deletes the Firebase instance ID.
 * In registerWithSNS, an endpoint is first ensured, then its attributes are checked. The endpoint
 * is recreated if SNS no longer knows it, and a stale token or disabled state is rewritten before
 * the user's topic is created or reused and subscribed to.
 */
package com.tormeto.mct.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.tormeto.mct.R;
import com.google.firebase.iid.FirebaseInstanceId;

import dev.as.core.AppUtils;
import dev.as.core.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseUtils {
    private static final String TAG = "FirebaseUtils";
    private static final String KEY_STORE = "firebase_store";
    /**
     * This is the preference key for the stored endpoint ARN. It has package visibility, so other
     * classes in this package can address the same entry.
     */
    static final String KEY_ENDPOINT = "_endpointArn";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences( KEY_STORE,
                Context.MODE_PRIVATE );
    }

    public static void saveEndpointArn(Context context, String endpointArn) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences( context );
            sharedPreferences.edit().putString( KEY_ENDPOINT, endpointArn ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void clear(Context context) {
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences( KEY_STORE,
                    Context.MODE_PRIVATE );
            sharedPreferences.edit().remove( KEY_ENDPOINT ).apply();
            // This is a blocking Firebase call and it runs after the ARN removal has been applied.
            // If it throws, the stored ARN is already gone.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getEndpointArn(Context context) {
        try {
            final SharedPreferences sharedPreferences = getSharedPreferences( context );
            // Null means no endpoint was ever saved or it was cleared; registerWithSNS then
            // creates one.
            return sharedPreferences.getString( KEY_ENDPOINT, null );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ensures one enabled endpoint carries this token, then, when a user is signed in, subscribes
     * it to that user's topic. All SNS calls run synchronously, and errors other than the handled
     * ones reach the caller.
     */
    public static void registerWithSNS(Context context,
                                       AmazonSNSClient client, String token) {
        String endpointArn = getEndpointArn( context );
        boolean updateNeeded = false;
        boolean createNeeded = (null == endpointArn);

        // An endpoint is created up front so the attribute lookup below always has an ARN. The
        // flag is reset so a second creation happens only if that lookup reports the endpoint as
        // not found.
        if (createNeeded) {
            endpointArn = createEndpoint( context, client, token );
            createNeeded = false;
        }

        try {
            GetEndpointAttributesRequest geaRequest = new GetEndpointAttributesRequest()
                    .withEndpointArn( endpointArn );

            GetEndpointAttributesResult geaResult = client
                    .getEndpointAttributes( geaRequest );

            // For example, a stored token "A" with a new token "B" needs an update, and so does a
            // matching token with Enabled set to "false". If either attribute is absent, get
            // returns null and a NullPointerException reaches the caller.
            updateNeeded = !geaResult.getAttributes().get( "Token" ).equals(
                    token )
                    || !geaResult.getAttributes().get( "Enabled" )
                    .equalsIgnoreCase( "true" );

        } catch (NotFoundException nfe) {
            // SNS no longer knows the ARN that was stored or just created, so a new endpoint is
            // made below. updateNeeded stays false because that endpoint is created with the
            // current token.
            createNeeded = true;
        }

        if (createNeeded) {
            endpointArn = createEndpoint( context, client, token );
        }

        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token value.
            Map<String, String> attribs = new HashMap<>();
            attribs.put( "Token", token );
            attribs.put( "Enabled", "true" );
            SetEndpointAttributesRequest saeRequest = new SetEndpointAttributesRequest()
                    .withEndpointArn( endpointArn ).withAttributes( attribs );
            // Sending both attributes in one request swaps in the current token and re-enables a
            // disabled endpoint together.
            client.setEndpointAttributes( saeRequest );
        }

        final String userId = AWSMobileClient.getInstance().getUsername();
        // With no signed-in user there is no per-user topic to name; the endpoint stays registered.
        if (userId == null) return;
        final String key = userId.replace( "@", "-at-" ).replace( ".", "-dot-" );
        // SNS createTopic returns the existing topic's ARN when the name is already taken, so
        // repeating it on every registration does not create duplicates.
        final CreateTopicResult createTopicResult = client.createTopic( key );
        final String topicArn = createTopicResult.getTopicArn();
        if (topicArn != null) {
            final SubscribeResult subscribe =
                    client.subscribe( topicArn, "application", endpointArn );
            subscribe.getSubscriptionArn();
        }
    }

    /**
     * Creates a platform endpoint for the token under the application ARN taken from string
     * resources. If SNS rejects the request because an endpoint with this token already exists,
     * the existing ARN is read from the error message instead. Either way the ARN is saved before
     * it is returned.
     */
    private static String createEndpoint(Context context,
                                         AmazonSNSClient client, String token) {
        String endpointArn;
        try {
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(
                            context.getString( R.string.sns_applicationArn ) )
                    .withToken( token );
            CreatePlatformEndpointResult cpeRes =
                    client.createPlatformEndpoint( cpeReq );
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            // The raw SNS message is logged only in debug builds.
            if (AppUtils.isDebugMode()) {
                LogUtils.error( TAG, "Exception message=" + message );
            }
            // The group captures everything after "Endpoint " up to the next space, which is the
            // existing endpoint's ARN.
            Pattern p = Pattern
                    .compile( ".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*" );
            Matcher m = p.matcher( message );
            if (m.matches()) {
                // The platform endpoint already exists for this token;
                // use the existing platform endpoint.
                endpointArn = m.group( 1 );
            } else {
                // Rethrow the exception, the input is actually bad.
                throw ipe;
            }
        }
        // Saving both new and recovered ARNs lets the next registerWithSNS call start from this
        // endpoint instead of creating another.
        saveEndpointArn( context, endpointArn );
        return endpointArn;
    }
}
