package com.norlelix.millionaire;

/**
 * Declares no constants yet.
 */
public interface Constants {}
