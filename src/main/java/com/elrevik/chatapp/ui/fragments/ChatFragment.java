/*
 * Fragment with no views or behaviour beyond a public no-argument constructor.
 */
package com.elrevik.chatapp.ui.fragments;

import android.support.v4.app.Fragment;

public class ChatFragment extends Fragment {

    public ChatFragment() {
    }
}
