// Stand-in for the AWS Mobile SDK's TransferType: the kind of a transfer (for cancelAllWithType).
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferType {
    UPLOAD
}
