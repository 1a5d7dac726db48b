// Stand-in for the AWS Mobile SDK's TransferObserver: one transfer of the local TransferUtility,
// with the listener its events are delivered to.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private final String absoluteFilePath;
    final TransferType type;
    private TransferState state = TransferState.WAITING;
    private volatile TransferListener listener;

    TransferObserver(int id, String absoluteFilePath, TransferType type) {
        this.id = id;
        this.absoluteFilePath = absoluteFilePath;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public synchronized TransferState getState() {
        return state;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    TransferListener listener() {
        return listener;
    }

    /** Moves to the new state unless the transfer has already ended; says whether it moved. */
    synchronized boolean moveTo(TransferState newState) {
        if (state == TransferState.COMPLETED || state == TransferState.CANCELED || state == TransferState.FAILED) {
            return false;
        }
        state = newState;
        return true;
    }
}
