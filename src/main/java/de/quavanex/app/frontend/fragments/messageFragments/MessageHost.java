package de.quavanex.app.frontend.fragments.messageFragments;

/**
 * Implemented by whatever displays message fragments. Fragments call closeMessageFragment on
 * themselves to be removed.
 */
public interface MessageHost {

    public void showMessageFragment(MessageFragmentSingular frag);
    public void closeMessageFragment(MessageFragmentSingular frag);
    // Hosts only show MessageFragmentSingular, so a plain MessageFragment is never theirs to close.
    public default void closeMessageFragment(MessageFragment frag) {}

}
