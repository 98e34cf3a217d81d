package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: a plain Activity that
 * Jianxianlu extends, so that the game's Java shell runs without the engine.
 */
public class Cocos2dxActivity extends Activity {
}
