/*
 * Thrown by RecordStore.save when writing the store file fails; carries no detail.
 */
package app.storage;

public final class StoreWriteException extends Exception {}
