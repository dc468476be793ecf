package app.graphics;

/**
 * Declares nothing; Screen builds on it.
 */
public abstract class Widget {}
