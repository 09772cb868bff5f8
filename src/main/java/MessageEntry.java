/**
 * One instant message held in AppState.messages.
 */
public class MessageEntry {
    // The buddy's id
    protected String contact = "";

    /**
     * Starts as "" rather than null, like contact.
     */
    protected String text = "";

    protected boolean read = false;

    protected boolean outgoing = false;
}
