/*
 * Checked exception thrown by RecordStore.open when the named store file is absent.
 */
package app.storage;

public final class RecordNotFoundException extends Exception {}
