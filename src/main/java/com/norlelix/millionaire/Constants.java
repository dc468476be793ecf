package com.norlelix.millionaire;

/**
 * GameConstants implements it; nothing reads a constant of it.
 */
public interface Constants {}
