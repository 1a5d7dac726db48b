// Stand-in for the AWS SDK's AmazonSNSClient: SNS kept in one in-memory store shared by every client
// in this JVM (platform endpoints, topics, subscriptions), with SNS's rules for duplicate tokens,
// unknown endpoints and topics, topic names and repeated calls.
package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonSNSClient {
    /**
     * Only GCM platform application ARNs pass here, while SNS also takes other platforms such as
     * APNS.
     */
    private static final Pattern APP_ARN = Pattern.compile("arn:aws:sns:([a-z0-9-]+):(\\d+):app/GCM/([A-Za-z0-9_.-]+)");
    private static final Pattern TOPIC_NAME = Pattern.compile("[A-Za-z0-9_-]{1,256}");
    private static final String TOPIC_PREFIX = "arn:aws:sns:us-east-1:000000000000:";

    // The service's state: endpoint ARN -> attributes, topic ARNs, subscription ARN -> {topic, protocol, endpoint}.
    private static final Map<String, Map<String, String>> ENDPOINTS = new LinkedHashMap<>();
    private static final Set<String> TOPICS = new HashSet<>();
    private static final Map<String, String[]> SUBSCRIPTIONS = new LinkedHashMap<>();

    public AmazonSNSClient(AWSCredentials credentials) {
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String app = request.getPlatformApplicationArn();
        Matcher m = APP_ARN.matcher(app == null ? "" : app);
        if (!m.matches()) {
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn Reason: " + app
                    + " is not a GCM platform application ARN");
        }
        String token = request.getToken();
        if (token == null || token.isEmpty()) {
            throw new InvalidParameterException("Invalid parameter: Token Reason: cannot be empty");
        }
        String prefix = "arn:aws:sns:" + m.group(1) + ":" + m.group(2) + ":endpoint/GCM/" + m.group(3) + "/";
        synchronized (ENDPOINTS) {
            for (Map.Entry<String, Map<String, String>> entry : ENDPOINTS.entrySet()) {
                Map<String, String> attributes = entry.getValue();
                if (entry.getKey().startsWith(prefix) && token.equals(attributes.get("Token"))) {
                    if ("true".equalsIgnoreCase(attributes.get("Enabled")) && attributes.get("CustomUserData") == null) {
                        return new CreatePlatformEndpointResult(entry.getKey());
                    }
                    throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint " + entry.getKey()
                            + " already exists with the same Token, but different attributes.");
                }
            }
            String arn = prefix + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            ENDPOINTS.put(arn, attributes);
            return new CreatePlatformEndpointResult(arn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            return new GetEndpointAttributesResult(new HashMap<>(endpoint(request.getEndpointArn())));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (ENDPOINTS) {
            endpoint(request.getEndpointArn()).putAll(request.getAttributes());
        }
    }

    /**
     * A name ending in .fifo fails the pattern here, though SNS accepts it for FIFO topics, and
     * every topic ARN shares one fixed region and account instead of the caller's.
     */
    public CreateTopicResult createTopic(String name) {
        if (name == null || !TOPIC_NAME.matcher(name).matches()) {
            throw new InvalidParameterException("Invalid parameter: Topic Name");
        }
        synchronized (ENDPOINTS) {
            TOPICS.add(TOPIC_PREFIX + name);
        }
        return new CreateTopicResult(TOPIC_PREFIX + name);
    }

    /**
     * Any protocol is taken and the subscription is active at once, while SNS checks the protocol
     * and leaves email or HTTP subscriptions pending confirmation.
     */
    public SubscribeResult subscribe(String topicArn, String protocol, String endpoint) {
        synchronized (ENDPOINTS) {
            topic(topicArn);
            for (Map.Entry<String, String[]> entry : SUBSCRIPTIONS.entrySet()) {
                String[] s = entry.getValue();
                if (s[0].equals(topicArn) && s[1].equals(protocol) && s[2].equals(endpoint)) {
                    return new SubscribeResult(entry.getKey());
                }
            }
            String arn = topicArn + ":" + UUID.randomUUID();
            SUBSCRIPTIONS.put(arn, new String[] {topicArn, protocol, endpoint});
            return new SubscribeResult(arn);
        }
    }

    /** The endpoints subscribed to the topic, in subscription order. */
    public List<String> listSubscriptionsByTopic(String topicArn) {
        // SNS returns Subscription objects in pages of at most 100 with a next token; here every
        // endpoint comes back in one list.
        List<String> endpoints = new ArrayList<>();
        synchronized (ENDPOINTS) {
            topic(topicArn);
            for (String[] s : SUBSCRIPTIONS.values()) {
                if (s[0].equals(topicArn)) {
                    endpoints.add(s[2]);
                }
            }
        }
        return endpoints;
    }

    private static Map<String, String> endpoint(String arn) {
        Map<String, String> attributes = ENDPOINTS.get(arn);
        if (attributes == null) {
            throw new NotFoundException("Endpoint does not exist");
        }
        return attributes;
    }

    private static void topic(String arn) {
        if (!TOPICS.contains(arn)) {
            throw new NotFoundException("Topic does not exist");
        }
    }
}
