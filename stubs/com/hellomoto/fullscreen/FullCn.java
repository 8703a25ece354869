// Stand-in for the handset maker's full-screen canvas, which no registry serves.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}
