/*
 * Lists the current device's relays and opens a settings screen for the tapped relay. update()
 * reuses a static array shared across instances when isUseStatic() is true and the array exists.
 * Otherwise it requests the relay settings by MAC, numbers the entries and caches them. The
 * boolean given to newInstance is stored in the arguments under "static".
 */
package com.tormeto.mct.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormeto.mct.R;
import com.tormeto.mct.api.ApiRequest;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.base.ListFragment;
import com.tormeto.mct.cell.RelayCell;
import com.tormeto.mct.model.Relay;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.view.Progress;

public class FragmentListRelay extends ListFragment {
    public static FragmentListRelay newInstance(boolean useStatic) {
        FragmentListRelay fragmentListRelay = new FragmentListRelay();
        Bundle args = new Bundle();
        args.putBoolean("static", useStatic);
        fragmentListRelay.setArguments(args);
        return fragmentListRelay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_relay, container, false);
        initViews(view);
        return view;
    }

    /**
     * This class-level cache survives this fragment being replaced. Only a non-null fetch writes
     * it, and nothing here clears it.
     */
    private static Relay[] staticRelays;

    @Override
    protected void update() {
        try {
            deviceInfo = DeviceManager.getCurrentDevice(getActivity());
            // With no current device there is no MAC to send, so the list is left untouched.
            if (deviceInfo == null) return;
            if (isUseStatic() && staticRelays != null) {
                Progress.close();
                refreshLayout.setRefreshing(false);
                listView.setAdapter(new Adapter(staticRelays));
            } else {
                ApiRequest.getRelaySetting(getActivity(), deviceInfo.mac, new Callback<Relay[]>() {
                    @Override
                    public void onResponse(Relay[] data, String error) throws Exception {
                        Progress.close();
                        if (data != null) {
                            // Each relay gets a 1-based channel from its position, so the second
                            // entry becomes channel 2.
                            for (int i = 0; i < data.length; i++) data[i].chanel = i + 1;
                            FragmentListRelay.staticRelays = data;
                        }
                        refreshLayout.setRefreshing(false);
                        // On a null response the adapter is still replaced and reports zero rows,
                        // while the cache keeps whatever it held before.
                        listView.setAdapter(new Adapter(data));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        hide();
        return true;
    }

    static class RelayViewHolder extends RecyclerView.ViewHolder {
        RelayCell cell;

        RelayViewHolder(View itemView) {
            super(itemView);
            cell = (RelayCell) itemView;
        }
    }

    private class Adapter extends RecyclerView.Adapter<RelayViewHolder> {

        private Relay[] relays;

        Adapter(Relay[] relays) {
            this.relays = relays;
        }

        @Override
        public int getItemCount() {
            return relays == null ? 0 : relays.length;
        }

        @Override
        public RelayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row's view is the RelayCell itself, which the holder casts back to reach it
            // during binding.
            return new RelayViewHolder(new RelayCell(getActivity(), 0));
        }

        @Override
        public void onBindViewHolder(RelayViewHolder viewHolder, int position) {
            final Relay relay = relays[position];
            // Unlike the audio list, the cell is loaded from the relay alone, without the device
            // record.
            viewHolder.cell.loadMilestone(relay);
            viewHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(FragmentSettingRelay.newInstance(relay));
                }
            });
        }
    }
}
