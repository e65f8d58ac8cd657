/*
 * Replacement for FastBle's BleWriteCallback (com.clj.fastble, not served by any registry here).
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    /** One call per packet written, in order: current counts from 1 to total. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
