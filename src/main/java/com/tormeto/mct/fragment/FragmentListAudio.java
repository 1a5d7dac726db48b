/*
 * Shows the current device's audio channels in a RecyclerView and opens a settings screen for the
 * tapped channel. update() either reuses an array kept in a static field shared by every instance,
 * or fetches the list from the API, numbers it and stores it in that field. The flag passed to
 * newInstance goes into the arguments under "static", and the cached array is reused only when
 * isUseStatic() is true and a cache exists. Otherwise a fresh fetch is made.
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
import com.tormeto.mct.cell.AudioCell;
import com.tormeto.mct.model.Audio;
import com.tormeto.mct.task.Callback;
import com.tormeto.mct.view.Progress;

public class FragmentListAudio extends ListFragment {
    public static FragmentListAudio newInstance(boolean useStatic) {
        FragmentListAudio fragmentListAudio = new FragmentListAudio();
        Bundle args = new Bundle();
        args.putBoolean("static", useStatic);
        fragmentListAudio.setArguments(args);
        return fragmentListAudio;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_audio, container, false);
        initViews(view);
        return view;
    }

    /**
     * This is a class-level cache, so it outlives any one fragment instance. It is filled only by
     * a non-null fetch and is never cleared here.
     */
    private static Audio[] staticAudios;

    @Override
    protected void update() {
        try {
            deviceInfo = DeviceManager.getCurrentDevice(getActivity());
            // Without a current device there is no MAC to query, so the method returns and nothing
            // is shown.
            if (deviceInfo == null) return;
            if (isUseStatic() && staticAudios != null) {
                Progress.close();
                refreshLayout.setRefreshing(false);
                listView.setAdapter(new Adapter(staticAudios));
            } else {
                ApiRequest.getAudioSetting(getActivity(), deviceInfo.mac, new Callback<Audio[]>() {
                    @Override
                    public void onResponse(Audio[] data, String error) throws Exception {
                        Progress.close();
                        if (data != null) {
                            // Channels are numbered from 1 in response order. For example, three
                            // entries get channels 1, 2 and 3.
                            for (int i = 0; i < data.length; i++) data[i].chanel = i + 1;
                            FragmentListAudio.staticAudios = data;
                        }
                        refreshLayout.setRefreshing(false);
                        // A null response still sets an adapter, which reports zero items, so the
                        // old rows are cleared while the cache keeps its previous array.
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

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        AudioCell cell;

        AudioViewHolder(View itemView) {
            super(itemView);
            cell = (AudioCell) itemView;
        }
    }

    private class Adapter extends RecyclerView.Adapter<AudioViewHolder> {

        private Audio[] audios;

        Adapter(Audio[] audios) {
            this.audios = audios;
        }

        @Override
        public int getItemCount() {
            return audios == null ? 0 : audios.length;
        }

        @Override
        public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AudioViewHolder(new AudioCell(getActivity(), 0));
        }

        @Override
        public void onBindViewHolder(AudioViewHolder viewHolder, int position) {
            // The listener captures this row's item. The settings screen gets it through
            // newInstance, which passes it as a string, so that screen edits a parsed copy.
            final Audio audio = audios[position];
            viewHolder.cell.loadMilestone(deviceInfo, audio);
            viewHolder.cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(FragmentSettingAudio.newInstance(audio));
                }
            });
        }
    }
}
