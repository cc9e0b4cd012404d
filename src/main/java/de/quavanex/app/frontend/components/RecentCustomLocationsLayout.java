/*
 * Builds a drawer section with a header, a GPS row and a list of recently used custom addresses
 * stored as RealmCustomLocation records, each row carrying a switch. The rows list mirrors the
 * child views, shifted by one for the header: rows index i sits at child index i + 1, with the GPS
 * row at rows index 0. addLocation and the removeLocation overloads change Realm and the rows
 * together. Switch changes go through RowSwitchListener, which switches off the other rows, stores
 * the active flag and posts sticky CustomLocation and SearchRequestEvent events on EventBus.
 * Long-pressing any row toggles an animated deletion mode that slides in delete buttons.
 */
package de.quavanex.app.frontend.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.FluidSettings;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.CustomLocation;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.events.SearchRequestEvent;
import de.quavanex.app.backend.realm.RealmCustomLocation;
import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class RecentCustomLocationsLayout extends LinearLayout{

    /**
     * Maximum number of stored custom locations; it is only checked when addLocation inserts,
     * where the oldest record is dropped once the stored count has reached this value.
     */
    private int recentsLimit = 4;
    private RobotoTextView titleView;
    /**
     * Holders in display order, with the GPS row at index 0 and custom rows after it; each holder
     * is one child index behind its view because the title view is child 0.
     */
    private ArrayList<RowValueHolder> rows = new ArrayList<>();
    private String sectionTitle = "Derzeitige Position";
    /**
     * Pixel distance that the title and delete button slide in deletion mode, set from 32dp in
     * onAttachedToWindow.
     */
    private int deletionMarginLeft;

    public RecentCustomLocationsLayout(Context context) {
        super(context);
    }

    public RecentCustomLocationsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecentCustomLocationsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Computed before any row is built here, because each custom RowValueHolder sizes its
        // deletion animator from this value.
        deletionMarginLeft = Utils.dpToPx(getContext(),32);

        // Inflate the view header title for the layout
        titleView = (RobotoTextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_section_title, this, false);
        titleView.setText(sectionTitle);
        addView(titleView);

        // Added before the stored rows so that the GPS row lands at rows index 0 and child index
        // 1; it starts on, and its listener is not notified.
        addRow(RowValueHolder.TYPE_GPS, "Aktuelle Position", 0, 0, true, true, false);

        // Read in the locally stored addresses from Realm
        RealmResults<RealmCustomLocation> databaseLocations = getPersistentCustomLocations();

        // If any stored location is active, the GPS row must end up off so that it does not
        // compete with the active custom row.
        boolean switchOffGPS = false;
        for (int i = 0; i < databaseLocations.size(); i++) {
            RealmCustomLocation location = databaseLocations.get(i);
            addRow(RowValueHolder.TYPE_CUSTOM_LOCATION, location.getAddressString(), location.getLatitude(), location.getLongitude(), false, location.isActive(), false);
            if(location.isActive()){
                switchOffGPS = true;
            }
        }

        if(switchOffGPS){
            // Re-enabled first, because GPS holders disable their switch when they are created.
            rows.get(0).fluidSwitch.setSwitchEnabled(true);
            rows.get(0).fluidSwitch.switchOff(false);
        }

    }

    /**
     * Returns every stored location, newest first (findAllSorted with ascending false sorts
     * timeStamp descending).
     */
    private RealmResults<RealmCustomLocation> getPersistentCustomLocations() {
        Realm realm = Realm.getInstance(getContext());
        RealmResults<RealmCustomLocation> databaseLocations = realm.where(RealmCustomLocation.class).findAllSorted("timeStamp", false);
        return databaseLocations;
    }

    /**
     * Stores the address as the newest record and adds its row. An existing address that matches
     * case-insensitively is replaced; otherwise, at the limit, the oldest record and its row go
     * first. Example: with recentsLimit 4 and 4 stored, Realm index 3 and rows index 4 are removed
     * before inserting. isFromMapClick is not read.
     */
    public void addLocation(final String addressString, final double latitude, final double longitude, boolean addToFront, final boolean startActivated, boolean isFromMapClick) {
        final Realm realm = Realm.getInstance(getContext());
        final RealmResults<RealmCustomLocation> databaseLocations = realm.where(RealmCustomLocation.class).findAllSorted("timeStamp", false);

        // Check if the address to be inserted is a duplicate. If so, remove the old entry before inserting it anew
        int duplicatePositionTemp = -1;
        // The removals below treat Realm index i as rows index i + 1, which holds while rows keep
        // the same newest-first order as this query.
        for(int i = 0; i < databaseLocations.size(); i++) {
            RealmCustomLocation location = databaseLocations.get(i);
            if(location.getAddressString().equalsIgnoreCase(addressString)){
                duplicatePositionTemp = i;
                break;
            }
        }
        final int duplicatePosition = duplicatePositionTemp;

        // With no duplicate, duplicatePosition + 1 is 0, so the logged address is the GPS row's
        // label.
        Utils.v("Removal","dupPos " + duplicatePosition + ", view count " + getChildCount() + ", rows count " + rows.size() + ", " + rows.get(duplicatePosition + 1).addressString);

        // executeTransaction runs this block on the calling thread, so the view and rows removals
        // inside it finish before addRow below.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if(duplicatePosition >= 0){
                    RealmCustomLocation location = databaseLocations.get(duplicatePosition);
                    location.removeFromRealm();
                    removeView(rows.get(duplicatePosition + 1).container);
                    rows.remove(duplicatePosition + 1);
                }else if(databaseLocations.size() >= recentsLimit){//Limit reached, remove the oldest to make room
                    final int locationPosition = databaseLocations.size() - 1;
                    RealmCustomLocation location = databaseLocations.get(locationPosition);
                    location.removeFromRealm();
                    removeView(rows.get(locationPosition + 1).container);
                    rows.remove(locationPosition + 1);
                }

                // The current time makes the new record sort first in later newest-first queries.
                RealmCustomLocation customLocation = realm.createObject(RealmCustomLocation.class);
                customLocation.setTimeStamp(System.currentTimeMillis());
                customLocation.setActive(startActivated);
                customLocation.setAddressString(addressString);
                customLocation.setLatitude(latitude);
                customLocation.setLongitude(longitude);
            }
        });

        // Notifying the listener here means a row that starts activated runs RowSwitchListener,
        // which switches off the others and requests a search.
        addRow(RowValueHolder.TYPE_CUSTOM_LOCATION, addressString, latitude, longitude, addToFront, startActivated, true);
    }

    /**
     * Inflates one row, wraps it in a holder and inserts view and holder at matching positions:
     * GPS at child 1 and rows 0, front insertions just below GPS at child 2 and rows 1, everything
     * else at the end. Deletion mode is left first so that the new row, whose animator is at rest,
     * does not sit out of step with slid rows.
     */
    private void addRow(int type, String addressString, double latitude, double longitude, boolean addToFront, boolean startActivated, boolean notifySwitchListener) {
        exitDeletionMode();

        FrameLayout locationRow = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_custom_location_history_item, this, false);
        ImageButton deleteBtn = ButterKnife.findById(locationRow, R.id.dm_location_history_item_delete_button);
        RobotoTextView locationTitle = ButterKnife.findById(locationRow, R.id.dm_location_history_item_text);
        FluidSwitch locationSwitch = ButterKnife.findById(locationRow, R.id.dm_location_history_item_switch);

        RowValueHolder holder = new RowValueHolder(type, locationRow, deleteBtn, locationTitle, locationSwitch, addressString, latitude, longitude);
        locationRow.setTag(holder);
        Utils.v("GPSSwitch", "Holder is gps: " + holder.isGPS());
        if(holder.isGPS()){
            addView(locationRow,1);
            rows.add(0, holder);
        }else if(addToFront){
            addView(locationRow, 2);
            rows.add(1, holder);
        }else{
            addView(locationRow);
            rows.add(holder);
        }

        // Rows loaded from Realm use the listener-free setter, so loading writes nothing and posts
        // no events.
        if(notifySwitchListener){
            holder.fluidSwitch.setState(startActivated);
        }else{
            holder.fluidSwitch.setStateInstantlyWithoutListener(startActivated);
        }
    }

    /**
     * Takes a rows index. It deletes every Realm record whose address equals the row's exactly,
     * then drops the view and holder. If the removed row was on, the row that sat directly above
     * it is switched on; for pos 1 that is the GPS row.
     */
    public void removeLocation(final int pos) {
        RowValueHolder holder = rows.get(pos);

        Realm realm = Realm.getInstance(getContext());
        final RealmResults<RealmCustomLocation> matchingLocations = realm.where(RealmCustomLocation.class).equalTo("addressString", holder.addressString).findAll();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int i = 0; i < matchingLocations.size(); i++) {
                    RealmCustomLocation location = matchingLocations.get(i);
                    location.removeFromRealm();
                }
            }
        });

        removeView(holder.container);
        rows.remove(pos);
        // rows.remove has already run, so pos - 1 is still the row that was directly above the
        // removed one.
        if(holder.fluidSwitch.isOn()){
            rows.get(pos - 1).fluidSwitch.switchOn();
        }
    }

    /**
     * Matches the row by reference against each holder's container; the delete button passes its
     * own row here.
     */
    public void removeLocation(View row) {
        for(int i = 0; i < rows.size(); i ++) {
            RowValueHolder holder = rows.get(i);
            if(holder.container == row){
                removeLocation(i);
                break;
            }
        }
    }

    /**
     * Uses exact, case-sensitive equality, unlike the case-insensitive duplicate check in
     * addLocation.
     */
    public void removeLocation(String address) {
        for(int i = 0; i < rows.size(); i ++) {
            RowValueHolder holder = rows.get(i);
            if(holder.addressString.equals(address)){
                removeLocation(i);
                break;
            }
        }
    }

    public void removeLocation(LatLng location) {
        for(int i = 0; i < rows.size(); i ++) {
            RowValueHolder holder = rows.get(i);
            // The GPS row has no location
            if(holder.location != null && holder.location.equals(location)){
                removeLocation(i);
                break;
            }
        }
    }

    public int getRecentsLimit() {
        return recentsLimit;
    }

    /**
     * Takes effect on the next addLocation; rows already shown are not trimmed.
     */
    public void setRecentsLimit(int recentsLimit) {
        this.recentsLimit = recentsLimit;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    /**
     * Needs the view to be attached, since titleView is only inflated in onAttachedToWindow;
     * before that, set the field alone is read when the header is built.
     */
    public void setSectionTitle(String title) {
        this.sectionTitle = title;
        titleView.setText(sectionTitle);
    }

    /**
     * Entry is staggered by 100 ms per rows index, so the third row starts at 200 ms; the GPS row
     * ignores the call.
     */
    private void toggleDeletionMode() {
        if (!isInDeletionMode) {
            for (int i = 0; i < rows.size(); i++) {
                RowValueHolder holder = rows.get(i);
                holder.enterDeletionMode(i * 100);
            }
            isInDeletionMode = true;
        } else {
            for (int i = 0; i < rows.size(); i++) {
                RowValueHolder holder = rows.get(i);
                holder.exitDeletionMode();
            }
            isInDeletionMode = false;
        }
    }

    public boolean isInDeletionMode() {
        return isInDeletionMode;
    }

    private boolean isInDeletionMode = false;

    /**
     * Reverses every custom row's animator, but only if deletion mode is currently on.
     */
    public void exitDeletionMode() {
        if (isInDeletionMode) {
            for (int i = 0; i < rows.size(); i++) {
                RowValueHolder holder = rows.get(i);
                holder.exitDeletionMode();
            }
            isInDeletionMode = false;
        }
    }

    /**
     * Binds one row's views, data and listeners. GPS rows get no location and no animator, their
     * delete button is hidden and their switch disabled; custom rows get a LatLng and a margin
     * animator that runs up to deletionMarginLeft.
     */
    private class RowValueHolder {
        public static final int TYPE_GPS = 0;
        public static final int TYPE_CUSTOM_LOCATION = 1;

        public final int type;
        public final FrameLayout container;
        public final ImageButton deleteBtn;
        public final RobotoTextView title;
        public final FluidSwitch fluidSwitch;
        public final String addressString;
        private final ValueAnimator deletionAnim;
        public final LatLng location;

        public RowValueHolder(int type, FrameLayout container, ImageButton deleteBtn, RobotoTextView title, FluidSwitch fluidSwitch, String addressString, double latitude, double longitude) {
            this.type = type;
            this.container = container;
            this.deleteBtn = deleteBtn;
            this.title = title;
            this.fluidSwitch = fluidSwitch;
            this.addressString = addressString;

            this.container.setLongClickable(true);
            this.container.setOnLongClickListener(new RowLongClickListener(this));
            this.deleteBtn.setOnClickListener(new DeleteBtnClickListener());

            // The first comma-separated part goes on line one and the rest on line two. Example:
            // "A, B, C" becomes "A\nB, C", and the span covers "B, C" from index 2 to 6 at 75%
            // size.
            String titleString = this.addressString.replaceFirst(", ", "\n");

            // Scale down the smaller text under the bigger one
            String titleStringFirst = this.addressString.split(",")[0];
            Spannable titleSpan = new SpannableString(titleString);
            // Without a comma, the first part is the whole string, so the test fails and no span
            // is set.
            if(titleStringFirst.length() + 1 < titleString.length()){
                titleSpan.setSpan(new RelativeSizeSpan(0.75f), titleStringFirst.length() + 1, titleString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            this.title.setText(titleSpan);

            this.fluidSwitch.setOnOffText("","");
            this.fluidSwitch.setOnSwitchListener(new RowSwitchListener(this));

            if(isGPS()){
                this.deleteBtn.setVisibility(GONE);
                this.fluidSwitch.setSwitchEnabled(false);
                Drawable icon = getResources().getDrawable(R.drawable.ic_location_dark_24);
                // Alpha 172 out of 255 dims the GPS icon.
                icon.setAlpha(172);
                this.fluidSwitch.setIcon(icon);
                deletionAnim = null;
                location = null;
            }else{
                this.location = new LatLng(latitude,longitude);

                this.fluidSwitch.setSwitchEnabled(true);
                deletionAnim = ValueAnimator.ofInt(deletionMarginLeft);
                deletionAnim.setInterpolator(new AnticipateOvershootInterpolator());
                deletionAnim.setDuration(250);
                deletionAnim.addUpdateListener(new DeletionModeUpdateListener());
            }
        }

        public boolean isGPS() {
            return type == TYPE_GPS;
        }

        /**
         * Rows whose animator is null (GPS) skip the call.
         */
        public void enterDeletionMode(int startDelay) {
            if(!isGPS()){
                deletionAnim.setStartDelay(startDelay);
                deletionAnim.start();
            }
        }

        public void exitDeletionMode() {
            if(!isGPS()){
                deletionAnim.reverse();
            }
        }

        private class DeleteBtnClickListener implements OnClickListener{

            @Override
            public void onClick(View v) {
                removeLocation(container);
            }
        }

        /**
         * Each frame sets the title's left margin to the animated value and the delete button's
         * margin to that value minus deletionMarginLeft, so the button moves in from the left
         * while the title moves right. The button fades in with the animated fraction.
         */
        private class DeletionModeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) title.getLayoutParams();
                lp.setMargins((Integer) animation.getAnimatedValue(), 0, lp.rightMargin, 0);
                title.setLayoutParams(lp);

                FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) deleteBtn.getLayoutParams();
                blp.setMargins((Integer) animation.getAnimatedValue() - deletionMarginLeft, 0, 0, 0);
                deleteBtn.setLayoutParams(blp);
                deleteBtn.setAlpha(animation.getAnimatedFraction());
            }
        }
    }

    /**
     * Reacts to a row's switch: the GPS row is handled only when turned on, while custom rows
     * persist their active flag and, when turned off, fall back to GPS. Every handled case posts a
     * sticky CustomLocation and a SearchRequestEvent.
     */
    private class RowSwitchListener implements FluidSwitch.OnSwitchListener{

        private final RowValueHolder holder;

        public RowSwitchListener(RowValueHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onToggled(FluidSwitch fluidSwitch, boolean isOn) {

            // The search radius comes from the default shared preferences, or 2000 if none is
            // stored.
            int defaultRadius = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(FluidSettings.RADIUS, 2000);
            Utils.d("PersistantRadius", "Radius for new search is " + defaultRadius);
            if(holder.isGPS()){
                if(isOn) {
                    // Switch is activated

                    // Disable the switch from being toggled
                    holder.fluidSwitch.setSwitchEnabled(false);

                    switchOffAllSwitchesExcept(holder);
                    // holder.location is null for the GPS row, so the search position comes from
                    // the sticky LocationEvent, which must already have been posted.
                    CustomLocation location = CustomLocation.make(holder.location, false, false);
                    EventBus.getDefault().postSticky(location);

                    // Request a new search around the current GPS location
                    SearchRequestEvent searchRequestEvent = SearchRequestEvent.make(EventBus.getDefault().getStickyEvent(LocationEvent.class).getLatLng(), defaultRadius);
                    EventBus.getDefault().post(searchRequestEvent);
                }
            }else{
                if(isOn){
                    // Switch is activated

                    // Set the active state on the DB object
                    Realm realm = Realm.getInstance(getContext());
                    realm.beginTransaction();
                    // Finds the record by its exact address; findFirst takes only one match.
                    RealmCustomLocation thisLocation = realm.where(RealmCustomLocation.class).equalTo("addressString", holder.addressString).findFirst();
                    thisLocation.setActive(true);
                    realm.commitTransaction();

                    switchOffAllSwitchesExcept(holder);
                    CustomLocation location = CustomLocation.make(holder.location, true, false);
                    EventBus.getDefault().postSticky(location);

                    // Request a new search around this location
                    SearchRequestEvent searchRequestEvent = SearchRequestEvent.make(holder.location, defaultRadius);
                    EventBus.getDefault().post(searchRequestEvent);
                }else{

                    // Switch is deactivated

                    // Set the non-active state on the DB object
                    Realm realm = Realm.getInstance(getContext());
                    realm.beginTransaction();
                    RealmCustomLocation thisLocation = realm.where(RealmCustomLocation.class).equalTo("addressString", holder.addressString).findFirst();
                    thisLocation.setActive(false);
                    realm.commitTransaction();

                    // Switch off all switches apart from the GPS one
                    switchOffAllSwitchesExcept(rows.get(0));

                    // Switch the GPS switch on without notifying its listener
                    rows.get(0).fluidSwitch.switchOn(false);

                    // Disable it to prevent further interaction
                    rows.get(0).fluidSwitch.setSwitchEnabled(false);

                    // The CustomLocation carries the deactivated row's coordinates with the active
                    // flag false, while the search itself targets the GPS position.
                    CustomLocation location = CustomLocation.make(holder.location, false, false);
                    EventBus.getDefault().postSticky(location);

                    // Request a new search around the current GPS location
                    SearchRequestEvent searchRequestEvent = SearchRequestEvent.make(EventBus.getDefault().getStickyEvent(LocationEvent.class).getLatLng(), defaultRadius);
                    EventBus.getDefault().post(searchRequestEvent);
                }
            }
        }
    }

    /**
     * Runs in one Realm transaction. Every other custom row is switched off and its record marked
     * inactive if one is found. The GPS row is switched off and re-enabled so that it can be
     * turned back on. Holders are compared with equals, which is not overridden, so this is
     * identity.
     */
    private void switchOffAllSwitchesExcept(RowValueHolder holder){

        Realm realm = Realm.getInstance(getContext());
        realm.beginTransaction();
        for(int i = 0; i < rows.size(); i ++) {
            RowValueHolder thatHolder = rows.get(i);
            if(!thatHolder.equals(holder)){
                RealmCustomLocation thatLocation;
                if(!thatHolder.isGPS()){
                    thatLocation = realm.where(RealmCustomLocation.class).equalTo("addressString", thatHolder.addressString).findFirst();
                    thatHolder.fluidSwitch.switchOff(false);
                    if(thatLocation != null){
                        thatLocation.setActive(false);
                    }
                }else{
                    thatHolder.fluidSwitch.switchOff(false);
                    thatHolder.fluidSwitch.setSwitchEnabled(true);
                }
            }
        }
        realm.commitTransaction();
    }

    private class RowLongClickListener implements OnLongClickListener {

        private final RowValueHolder holder;

        public RowLongClickListener(RowValueHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press on any row toggles deletion mode for all rows; returning true consumes
            // the event.
            toggleDeletionMode();
            return true;
        }

    }
}
