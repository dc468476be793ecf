/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package app.storage;

public final class StoreException extends Exception {}
