/*
 * Wrapper exposing an array of Audio entries under the field audio.
 */
package com.tormeto.mct.model.holder;

import com.tormeto.mct.model.Audio;

public class AudioHolder {
    public Audio[] audio;
}
