/*
 * Wrapper exposing an array of Valve entries under the field valve.
 */
package com.tormeto.mct.model.holder;

import com.tormeto.mct.model.Valve;

public class ValveHolder {
    public Valve[] valve;
}
