/*
 * Base activity that, each time it is created, sets up the shared AppUtils values and starts
 * Crashlytics crash reporting through Fabric.
 */
package com.tormeto.mct.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import dev.as.core.AppUtils;

import io.fabric.sdk.android.Fabric;

public class NestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initValues(this);
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Returns this, which lets inner classes reach the activity.
     */
    protected NestActivity get(){
        return this;
    }
}
