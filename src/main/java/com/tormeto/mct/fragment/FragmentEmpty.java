package com.tormeto.mct.fragment;

import com.tormeto.mct.base.NestFragment;

/**
 * Takes the fragment slot's place when nothing is shown there; it has no view.
 */
public class FragmentEmpty extends NestFragment {
    public static FragmentEmpty newInstance() {
        return new FragmentEmpty();
    }
}
