// Stand-in for the AWS SDK's DeleteObjectsResult: the keys a delete removed (none in quiet mode).
package com.amazonaws.services.s3.model;

import java.util.List;

public class DeleteObjectsResult {
    private final List<String> deletedObjects;

    public DeleteObjectsResult(List<String> deletedObjects) {
        this.deletedObjects = deletedObjects;
    }

    public List<String> getDeletedObjects() {
        return deletedObjects;
    }
}
