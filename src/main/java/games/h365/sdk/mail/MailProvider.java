/*
 * Declares an empty public class that has no fields or methods.
 */
package games.h365.sdk.mail;

public class MailProvider {
}
