/*
 * Empty Fragment subclass with the public no-argument constructor that fragment recreation needs.
 */
package dev.as.core.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public BaseFragment() {
    }
}
