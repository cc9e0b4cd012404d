/*
 * Lets a fragment ask its MessageHost to close it: setMessageHost keeps the host, and closeMessage
 * forwards the fragment, doing nothing while no host is set.
 */
package de.quavanex.app.frontend.fragments.messageFragments;

import de.quavanex.app.frontend.fragments.BaseFragment;

public class MessageFragment extends BaseFragment {

    private MessageHost messageHost;

    public void setMessageHost(MessageHost host){
        this.messageHost = host;
    }

    public void closeMessage(MessageFragment frag){
        if (this.messageHost != null)
            this.messageHost.closeMessageFragment(frag);
    }

}
