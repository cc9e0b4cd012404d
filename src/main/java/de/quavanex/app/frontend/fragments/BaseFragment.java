package de.quavanex.app.frontend.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the non-singular fragments (MessageFragment).
 */
public class BaseFragment extends Fragment {
}
