/*
 * Base for settings screens that hold edited data of type E. initData loads the stored current
 * device, finds the submit button, adds bottom padding equal to the navigation bar when the device
 * has software keys, and sends taps on close to onBackPressed.
 */
package com.tormeto.mct.base;

import android.view.LayoutInflater;
import android.view.View;

import com.tormeto.mct.R;
import com.tormeto.mct.auth.DeviceManager;

import dev.as.core.DeviceUtils;

public abstract class SettingFragment<E> extends NestFragment {
    protected LayoutInflater inflater;
    protected View submitButton;
    protected E data;

    public E getData(){
        return data;
    }

    protected abstract void load();

    protected void initData(LayoutInflater inflater, View view) {
        this.inflater = inflater;
        // Null when no device is stored, or when reading the stored device fails.
        deviceInfo = DeviceManager.getCurrentDevice(getActivity());
        submitButton = view.findViewById(R.id.submit);

        if (DeviceUtils.hasSoftKeys(getActivity()))
            view.findViewById(R.id.view).setPadding(0, 0, 0, DeviceUtils.getNavigationBarHeight(getActivity()));
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inherited onBackPressed only returns false, so close does nothing unless a
                // subclass overrides it.
                onBackPressed();
            }
        });
    }
}
