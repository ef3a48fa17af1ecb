// Stand-in for Unity's player view: the engine is not rebuilt, so the view is empty and nothing runs to quit.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public void quit() {
    }
}
