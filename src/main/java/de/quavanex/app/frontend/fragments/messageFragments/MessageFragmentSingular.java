/*
 * Same host link as MessageFragment, but on SingularBaseFragment; closeMessage reaches the host's
 * MessageFragmentSingular overload, which every host implements, and is skipped while no host is
 * set.
 */
package de.quavanex.app.frontend.fragments.messageFragments;

import de.quavanex.app.frontend.fragments.SingularBaseFragment;

public class MessageFragmentSingular extends SingularBaseFragment {

    private MessageHost messageHost;

    public void setMessageHost(MessageHost host){
        this.messageHost = host;
    }

    public void closeMessage(MessageFragmentSingular frag){
        if (this.messageHost != null)
            this.messageHost.closeMessageFragment(frag);
    }

}
