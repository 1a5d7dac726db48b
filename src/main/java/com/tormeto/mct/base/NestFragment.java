/*
 * Base fragment that passes MQTT connection, callback and client lookups to its host ActivityMain,
 * along with requests to show or hide fragments. Each call checks the host first. While the
 * fragment is detached, the calls do nothing or return null. The deviceInfo field is left for
 * subclasses to fill.
 */
package com.tormeto.mct.base;

import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.auth.model.DeviceInfo;

import dev.as.core.base.BaseFragment;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class NestFragment extends BaseFragment {
    protected DeviceInfo deviceInfo;

    /**
     * Empty hook that subclasses override to handle an incoming message for a topic.
     */
    public void handleMessage(String topic, MqttMessage message){

    }

    public ActivityMain getParent(){
        // The cast throws ClassCastException if the host is any other activity.
        return (ActivityMain)getActivity();
    }

    public void connect(MqttCallbackExtended callbackExtended, Runnable onConnectSuccess){
        if (getParent() != null)
            getParent().connect(callbackExtended, onConnectSuccess);
    }

    public void connectCompletion(){
        if (getParent() != null)
            getParent().connectCompletion();
    }

    public MqttCallbackExtended getMqttCallbackExtended() {
        if (getParent() != null)
            return getParent().getMqttCallbackExtended();
        else
            return null;
    }

    public MqttAndroidClient getMqttAndroidClient(){
        if (getParent() != null)
            return getParent().getMqttAndroidClient();
        else
            return null;
    }

    public void hide(){
        if (getParent() != null)
            getParent().hideFragment();
    }

    public void show(NestFragment fragment){
        if (getParent() != null)
            getParent().showFragment(fragment);
    }

    /**
     * Returning false means the fragment did not handle the back press.
     */
    public boolean onBackPressed(){
        return false;
    }
}
