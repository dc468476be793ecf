/*
 * Package-private abstract subclass of Screen that adds no members of its own.
 */
package com.norlelix.millionaire;

import app.graphics.Screen;

abstract class BaseScreen extends Screen
{
}
