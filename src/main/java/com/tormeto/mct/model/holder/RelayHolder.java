/*
 * Wrapper exposing an array of Relay entries under the field relay.
 */
package com.tormeto.mct.model.holder;

import com.tormeto.mct.model.Relay;

public class RelayHolder {
    public Relay[] relay;
}
