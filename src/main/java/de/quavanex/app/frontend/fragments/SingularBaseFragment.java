package de.quavanex.app.frontend.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Base of the *Singular fragments. Subclasses pick their layout with setContentView in onCreate;
 * onCreateView inflates it and injects the views. The fragment announces itself as a sticky event
 * while started and receives events (sticky ones included) while its views exist.
 */
public class SingularBaseFragment extends Fragment {

    private int contentViewId;

    public void setContentView(int layoutId) {
        this.contentViewId = layoutId;
    }

    /**
     * Returns null when no layout was set, so a subclass can inflate its own after calling super.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentViewId == 0) return null;

        View view = inflater.inflate(contentViewId, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().postSticky(this);
    }

    /**
     * Registers once per view, after onViewCreated has set up what the handlers use and after the
     * child fragments (the map in fragment_ui_map) have started and posted themselves, so their
     * sticky posts are present when the sticky events are delivered.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            try {
                bus.registerSticky(this);
            } catch (EventBusException e) {
                // Thrown for subclasses without onEvent methods, such as the message fragments.
            }
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(this);
        super.onDestroyView();
    }
}
