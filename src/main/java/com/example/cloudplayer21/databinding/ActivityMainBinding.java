/*
 * Wraps the views of the activity_main layout so callers get typed fields instead of repeated
 * lookups. Both inflate overloads end in bind, which looks up six child views by ID in a fixed
 * order. It builds the binding only when every one is found. The first missing view ends the
 * search with a NullPointerException that names its resource.
 */
package com.example.cloudplayer21.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.cloudplayer21.R;

public final class ActivityMainBinding implements ViewBinding {
    public final View debugButton;
    public final ScrollView debugContainer;
    public final TextView debugText;
    public final TextView deviceIdText;
    public final ImageView imageView;
    public final PlayerView playerView;
    /**
     * Held privately and exposed only through getRoot, so callers cannot reassign the root.
     */
    private final ConstraintLayout rootView;

    private ActivityMainBinding(ConstraintLayout rootView, View debugButton, ScrollView debugContainer,
                                TextView debugText, TextView deviceIdText, ImageView imageView, PlayerView playerView) {
        this.rootView = rootView;
        this.debugButton = debugButton;
        this.debugContainer = debugContainer;
        this.debugText = debugText;
        this.deviceIdText = deviceIdText;
        this.imageView = imageView;
        this.playerView = playerView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is passed to the inflater with attachment off, so it only shapes the root's
     * layout params. The root is then added by hand when attachToParent is true.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is overwritten before each lookup, so it always holds the ID being checked. If debug_text
     * is absent, the nested ifs fall through with id still equal to R.id.debug_text, and the
     * exception reports that view.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.debug_button;
        View debugButton = ViewBindings.findChildViewById(rootView, id);
        if (debugButton != null) {
            id = R.id.debug_container;
            ScrollView debugContainer = ViewBindings.findChildViewById(rootView, id);
            if (debugContainer != null) {
                id = R.id.debug_text;
                TextView debugText = ViewBindings.findChildViewById(rootView, id);
                if (debugText != null) {
                    id = R.id.device_id_text;
                    TextView deviceIdText = ViewBindings.findChildViewById(rootView, id);
                    if (deviceIdText != null) {
                        id = R.id.image_view;
                        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                        if (imageView != null) {
                            id = R.id.player_view;
                            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
                            if (playerView != null) {
                                // The cast requires the root itself to be a ConstraintLayout; any
                                // other root type fails here with a ClassCastException.
                                return new ActivityMainBinding((ConstraintLayout) rootView, debugButton, debugContainer, debugText, deviceIdText, imageView, playerView);
                            }
                        }
                    }
                }
            }
        }
        // The numeric ID is turned into its resource name so the error message is readable.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
