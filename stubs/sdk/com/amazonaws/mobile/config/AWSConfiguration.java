// Stand-in for the AWS Mobile SDK's AWSConfiguration: the local stand-ins need no settings from it.
package com.amazonaws.mobile.config;

public class AWSConfiguration {
}
