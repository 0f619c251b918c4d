// Stand-in for the Unity engine's host activity: Unity is not rebuilt here. A plain Activity that
// the app's activities extend, so that they run without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
