package app.scene;

/**
 * Unchecked, so the scene calls that may throw it need not declare it.
 */
public final class GameException extends RuntimeException {}
