/*
 * An Event whose only added state is the success flag passed to its constructor.
 */
package de.quavanex.app.backend.events;

public class SenderEvent extends Event {
    public boolean successful;

    public SenderEvent(boolean successful) {
        this.successful = successful;
    }
}
