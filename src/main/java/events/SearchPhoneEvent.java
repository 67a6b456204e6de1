package events;

/**
 * Posted when the search-by-phone setting changed.
 */
public class SearchPhoneEvent {
}
