/*
 * Base for list screens with pull-to-refresh. initViews finds the refresh layout and the
 * RecyclerView, gives the list a vertical layout, opens a progress indicator and runs the
 * subclass's update. Every later swipe runs update again. The close view hides the fragment
 * through the parent activity.
 */
package com.tormeto.mct.base;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tormeto.mct.R;
import com.tormeto.mct.view.Progress;

public abstract class ListFragment extends NestFragment {
    
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView listView;

    /**
     * One-shot flag: reads the static argument and then resets it to false, so only the first call
     * after it was set returns true. With no arguments bundle, the thrown exception is caught and
     * the result is false.
     */
    protected boolean isUseStatic() {
        try {
            boolean result = getArguments().getBoolean("static", false);
            getArguments().putBoolean("static", false);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void initViews(View rootView){
        try {
            refreshLayout = rootView.findViewById(R.id.refreshLayout);
            listView = rootView.findViewById(R.id.listView);
            refreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.accent));
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    update();
                }
            });

            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

            // Opened before the first update runs; nothing in this class closes it.
            Progress.open(getActivity());
            update();

            rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs once from initViews and again on each swipe refresh; subclasses load the list data
     * here.
     */
    protected abstract void update();
}
