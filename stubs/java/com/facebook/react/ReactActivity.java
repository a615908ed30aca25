// Stand-in for React Native's ReactActivity: a plain FragmentActivity that hosts no React root view.
package com.facebook.react;

import androidx.fragment.app.FragmentActivity;

public class ReactActivity extends FragmentActivity {
}
