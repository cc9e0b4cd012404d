/*
 * Reports UI actions as Events that all share the type UI_EVENT. The actual action is a string
 * stored under PAYLOAD, and a page selection also stores the page position under PAGE_POS.
 * pagerOpened and pageSelected test that string, so a receiver checks them before reading
 * getPagePos.
 */
package de.quavanex.app.backend.events;

import java.util.HashMap;

public class UIEvent extends Event {


    public static final String TYPE_PAGER_OPENED = "type_pager_opened";
    public static final String TYPE_PAGER_PAGE_SELECTED = "type_page_selected";

    public static final String PAGE_POS = "_page_pos";

    /**
     * Accepts any action string; pagerOpenedEvent and pageSelectedEvent are fixed forms of this
     * for the two known actions.
     */
    public static UIEvent make(String type) {
        UIEvent event = new UIEvent();
        event.type     = UI_EVENT;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, type);

        return event;
    }

    public static UIEvent pagerOpenedEvent() {
        UIEvent event = new UIEvent();
        event.type     = UI_EVENT;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, TYPE_PAGER_OPENED);

        return event;
    }

    public static UIEvent pageSelectedEvent(int pagePos) {
        UIEvent event = new UIEvent();
        event.type     = UI_EVENT;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, TYPE_PAGER_PAGE_SELECTED).put(PAGE_POS, pagePos);

        return event;
    }


    /**
     * Returns the action string, not the inherited type field, which every factory here sets to
     * UI_EVENT.
     */
    public String getType() {
        return (String) get(PAYLOAD);
    }

    public boolean pagerOpened() {
        return ((String) get(PAYLOAD)).equals(TYPE_PAGER_OPENED);
    }

    public boolean pageSelected() {
        return ((String) get(PAYLOAD)).equals(TYPE_PAGER_PAGE_SELECTED);
    }

    /**
     * Only pageSelectedEvent stores PAGE_POS. For other events the lookup gives null, and unboxing
     * it throws.
     */
    public int getPagePos() {
        return (int) get(PAGE_POS);
    }

}
