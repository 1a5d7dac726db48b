/*
 * Lists the current device's valves and opens a settings screen for the tapped valve. update()
 * shows a static cached array shared by every instance when isUseStatic() is true and the cache
 * exists. Otherwise it asks the API for the environment setting by MAC, caches the result and
 * numbers it. newInstance stores its flag in the arguments under "static".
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
import com.tormeto.mct.cell.ValveCell;
import com.tormeto.mct.model.Valve;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.view.Progress;

public class FragmentListValve extends ListFragment {

    public static FragmentListValve newInstance(boolean useStatic) {
        FragmentListValve fragmentListValve = new FragmentListValve();
        Bundle args = new Bundle();
        args.putBoolean("static", useStatic);
        fragmentListValve.setArguments(args);
        return fragmentListValve;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_valve, container, false);
        initViews(view);
        return view;
    }

    /**
     * This class-level cache outlives any one fragment instance. It is written only by a non-null
     * response and never cleared here.
     */
    private static Valve[] staticValves;

    @Override
    protected void update() {
        try {
            deviceInfo = DeviceManager.getCurrentDevice(getActivity());
            // No current device means no MAC to query, so the method returns without touching the
            // list.
            if (deviceInfo == null) return;
            if (isUseStatic() && staticValves != null) {
                Progress.close();
                refreshLayout.setRefreshing(false);
                listView.setAdapter(new Adapter(staticValves));
            } else {
                ApiRequest.getEnvironmentSetting(getActivity(), deviceInfo.mac, new Callback<Valve[]>() {
                    @Override
                    public void onResponse(Valve[] data, String error) throws Exception {
                        Progress.close();
                        if (data != null) {
                            // Caching before numbering still works: the field holds the same array
                            // object, so it receives the channel numbers set just below.
                            FragmentListValve.staticValves = data;
                            // Channels follow response order from 1, so three valves become 1, 2
                            // and 3.
                            for (int i = 0; i < data.length; i++) data[i].chanel = i + 1;
                        }
                        refreshLayout.setRefreshing(false);
                        // A null response yields an empty adapter (zero items), and the cache
                        // keeps its previous array.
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

    static class ValveViewHolder extends RecyclerView.ViewHolder {
        ValveCell cell;

        ValveViewHolder(View itemView) {
            super(itemView);
            cell = (ValveCell) itemView;
        }
    }

    private class Adapter extends RecyclerView.Adapter<ValveViewHolder> {

        private Valve[] valves;

        Adapter(Valve[] valves) {
            this.valves = valves;
        }

        @Override
        public int getItemCount() {
            return valves == null ? 0 : valves.length;
        }

        @Override
        public ValveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row view is the ValveCell itself, and ValveViewHolder casts it back for
            // binding.
            return new ValveViewHolder(new ValveCell(getActivity()));
        }

        @Override
        public void onBindViewHolder(ValveViewHolder viewHolder, int position) {
            final Valve valve = valves[position];
            viewHolder.cell.loadValve(valve);
            viewHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(FragmentSettingValve.newInstance(valve));
                }
            });
        }
    }
}
