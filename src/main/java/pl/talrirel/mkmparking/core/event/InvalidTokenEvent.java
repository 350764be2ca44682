package pl.talrirel.mkmparking.core.event;

/**
 * Posted when the parking API refused the user's token.
 */
public class InvalidTokenEvent {
}
