/*
 * Reports a send attempt as a SenderEvent whose flag is true on success and false on failure.
 */
package de.quavanex.app.backend.network.callbacks;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.SenderEvent;
import de.greenrobot.event.EventBus;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Posts the outcome of a complaint or feedback send as a SenderEvent.
 */
public class SenderCallback implements Callback<Map<String, Object>> {

    private static final String TAG = "QuavaNex.Sender";

    @Override
    public void success(Map<String, Object> answer, Response response) {
        // The server's answer map is only logged; subscribers learn nothing of its content.
        Utils.d(TAG, "Sent, answer: " + answer);
        EventBus.getDefault().post(new SenderEvent(true));
    }

    @Override
    public void failure(RetrofitError error) {
        // The error itself is not passed on; only its kind is logged.
        Utils.e(TAG, "Sending failed: " + error.getKind());
        EventBus.getDefault().post(new SenderEvent(false));
    }
}
