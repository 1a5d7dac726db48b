/*
 * Base activity that calls AppUtils.initValues on each creation and hands every permission result
 * to PmsManager.onResponse, which is how a request started by PmsManager.request gets its answer.
 */
package dev.as.core.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import dev.as.core.AppUtils;
import dev.as.core.pms.PmsManager;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initValues(this);
    }

    public BaseActivity get() {
        return BaseActivity.this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and results are passed on; the permission names are dropped.
        PmsManager.onResponse(requestCode, grantResults);
    }
}
