/*
 * Keeps the last Spannable passed to setMessage together with the TextView that shows it, so text
 * set before onViewCreated, or after onDestroyView, is stored and then applied when a view exists
 * again.
 */
package de.quavanex.app.frontend.fragments.messageFragments;

import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import de.quavanex.app.R;

/**
 * Shows a text message. setMessage may be called before the view exists; the text is kept and
 * shown once it does.
 */
public class GeneralMessageFragmentSingular extends MessageFragmentSingular {

    private Spannable message;
    /**
     * Null outside the view's lifetime; setMessage checks it to decide whether to show the text
     * now or only store it.
     */
    private TextView messageView;

    public static GeneralMessageFragmentSingular make(MessageHost host) {
        GeneralMessageFragmentSingular frag = new GeneralMessageFragmentSingular();
        frag.setMessageHost(host);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_general_message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Applies text stored by an earlier setMessage call; when nothing was stored, the layout's
        // own text stays.
        messageView = (TextView) view.findViewById(R.id.fgm_message);
        if (message != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference before the view goes means later setMessage calls only store
        // their text.
        messageView = null;
        super.onDestroyView();
    }

    public void setMessage(Spannable message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
