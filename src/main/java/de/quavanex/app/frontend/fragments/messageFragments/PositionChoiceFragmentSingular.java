/*
 * Asks whether to use a given map position and publishes it on confirmation. make puts the
 * coordinates into the arguments and sets the host, onCreate rebuilds the LatLng, onCreateView
 * inflates the layout and binds the buttons, and onViewCreated routes both to onClick, which posts
 * unless no was pressed and then always asks the host to close the fragment.
 */
package de.quavanex.app.frontend.fragments.messageFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoButton;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.events.CustomLocation;
import de.greenrobot.event.EventBus;

public class PositionChoiceFragmentSingular extends MessageFragmentSingular implements View.OnClickListener{

    private static final String LOCATION_LAT = "args_pcf_latitude";
    private static final String LOCATION_LNG = "args_pcf_longitude";

    /**
     * Coordinates travel in the arguments bundle, which the system keeps when it recreates the
     * fragment; latLng must be non-null.
     */
    public static PositionChoiceFragmentSingular make(MessageHost host, LatLng latLng){
        PositionChoiceFragmentSingular frag = new PositionChoiceFragmentSingular();
        Bundle args = new Bundle();
        args.putDouble(LOCATION_LAT, latLng.latitude);
        args.putDouble(LOCATION_LNG, latLng.longitude);
        frag.setArguments(args);
        frag.setMessageHost(host);

        return frag;
    }

    @InjectView(R.id.btn_yes) public RobotoButton btnYes;
    @InjectView(R.id.btn_no)  public RobotoButton btnNo;

    private LatLng latLng;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        Bundle args = this.getArguments();
        // getDouble returns 0.0 for a missing key, so arguments without these entries yield
        // position 0,0.
        double lat  = args.getDouble(LOCATION_LAT);
        double lng  = args.getDouble(LOCATION_LNG);

        this.latLng = new LatLng(lat, lng);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_message_position_choice, container, false);
        ButterKnife.inject(this, layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.btnYes.setOnClickListener(this);
        this.btnNo.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_no: break;
            // Any id other than btn_no publishes the position; with only two listeners set, that
            // is btn_yes.
            default:
                this.broadCastNewPosition(this.latLng);
        }
        this.closeMessage(this);
    }

    private void broadCastNewPosition(LatLng latLng){
        CustomLocation customLocation = CustomLocation.make(latLng, true, true);
        // A sticky post stays on the bus, so subscribers that register later still receive this
        // location.
        EventBus.getDefault().postSticky(customLocation);
    }

}
