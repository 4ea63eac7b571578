/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: a Canvas that takes
 * the whole screen, as the phone's own class does. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
