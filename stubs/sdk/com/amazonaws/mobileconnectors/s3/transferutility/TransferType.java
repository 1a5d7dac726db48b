// Stand-in for the AWS Mobile SDK's TransferType: upload, download, or any (for cancelAllWithType).
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferType {
    UPLOAD,
    DOWNLOAD,
    ANY
}
