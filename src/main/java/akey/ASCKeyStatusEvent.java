package akey;

/**
 * Posted when a safety card is inserted into or removed from the reader.
 */
public class ASCKeyStatusEvent {
}
