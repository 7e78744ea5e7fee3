// Stand-in for the maker's "more apps" gift dialog (com.goodapp.core.GiftHelper): shows nothing.
package com.goodapp.core;

import androidx.fragment.app.FragmentManager;

public class GiftHelper {

    private GiftHelper() {
    }

    // No dialog is added to the fragment manager.
    public static void show(FragmentManager fragmentManager) {
    }
}
