package com.solvirel.parsianpos;

import android.app.Activity;

/**
 * The app's base activity. MainActivity extends it and uses nothing beyond Activity itself.
 */
public class BootActivity extends Activity {
}
