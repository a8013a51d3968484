/*
 * Stand-in for the handset maker's full-screen canvas (com.nokia.mid.ui), which no registry serves:
 * a MIDP 2.0 Canvas that switches to full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
