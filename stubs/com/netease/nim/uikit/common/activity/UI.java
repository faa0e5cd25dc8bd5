/*
 * Stand-in for the IM UIKit's base activity UI (not in the repository): an AppCompatActivity, as its
 * subclasses use it.
 */
package com.netease.nim.uikit.common.activity;

import android.support.v7.app.AppCompatActivity;

public class UI extends AppCompatActivity {
}
