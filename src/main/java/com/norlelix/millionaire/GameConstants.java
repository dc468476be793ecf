/*
 * An empty final class; its only content is what implementing the Constants interface brings in.
 */
package com.norlelix.millionaire;

public final class GameConstants implements Constants {
}
