/*
 * Gives each row of a preferences RecyclerView accessibility info from its Preference.
 * getItemDelegate hands out a custom delegate in place of the parent's. That delegate first
 * applies the parent's default item delegate, kept during field setup, and then takes the position
 * that recyclerView.d0 gives for the host and lets the Preference at that position add to the
 * node. Actions go straight to the default delegate.
 */
package app.preference;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import f0.c_2;

/**
 * Extends {@link RecyclerViewAccessibilityDelegate} so that each list item gets
 * accessibility info from its {@link Preference}.
 */
@Deprecated
public class PreferenceAccessibilityDelegate extends RecyclerViewAccessibilityDelegate {
    /**
     * Default item delegate provided by {@link RecyclerViewAccessibilityDelegate}.
     */
    final AccessibilityDelegateCompat defaultNodeInfo = super.getItemDelegate();

    /**
     * The {@link RecyclerView} this delegate is bound to.
     */
    final RecyclerView recyclerView;

    /**
     * Item delegate that adds the accessibility info of the item's
     * {@link Preference}.
     */
    final AccessibilityDelegateCompat preferenceNodeInfo =
            new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, c_2 info) {
                    defaultNodeInfo.onInitializeAccessibilityNodeInfo(host, info);

                    final int position = recyclerView.d0(host);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows from any other adapter, or with no Preference at that position, keep
                    // only the default info.
                    if (!(adapter instanceof PreferenceGroupAdapter)) {
                        return;
                    }

                    final Preference preference =
                            ((PreferenceGroupAdapter) adapter).getItem(position);
                    if (preference == null) {
                        return;
                    }

                    preference.onInitializeAccessibilityNodeInfo(info);
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    return defaultNodeInfo.performAccessibilityAction(host, action, args);
                }
            };

    public PreferenceAccessibilityDelegate(RecyclerView recyclerView) {
        super(recyclerView);
        // Field initializers run after super() and before this assignment; the inner delegate
        // reads recyclerView only when it is called, so it sees the stored view.
        this.recyclerView = recyclerView;
    }

    @Override
    public AccessibilityDelegateCompat getItemDelegate() {
        return preferenceNodeInfo;
    }
}
