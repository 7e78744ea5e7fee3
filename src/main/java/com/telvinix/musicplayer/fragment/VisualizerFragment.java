/*
 * Shows a full-screen audio visualizer once RECORD_AUDIO is granted, and a banner ad either way.
 * Without the permission, an enable button asks for it through Dexter. When it is granted, the
 * fragment tells PlaybackService to turn the visualizer on and then hands the view to the
 * VisualizerManager instance. The manager drives the view until onDestroyView takes it back.
 */
package com.telvinix.musicplayer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.goodapp.core.AdBannerLoader;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.telvinix.musicplayer.service.PlaybackService;
import com.telvinix.musicplayer.visualizer.VisualizerManager;
import com.telvinix.musicplayer.visualizer.VisualizerView;

public class VisualizerFragment extends Fragment {

    /**
     * The view handed to VisualizerManager; it is looked up in onViewCreated even when it starts
     * hidden, so a later grant can attach it.
     */
    private VisualizerView visualizerView;

    private void loadBannerAd(View root) {
        FrameLayout container = root.findViewById(R.id.fl_banner_ad);
        // The ad unit id comes from string resources, and the loader fills the fl_banner_ad
        // container.
        AdBannerLoader.with(requireActivity(), container)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        visualizerView = root.findViewById(R.id.visualizer_full_view);

        // When the permission is already held, the view is attached at once and the enable prompt
        // stays hidden.
        if (hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            root.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            attachVisualizer();
        } else {
            root.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            root.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            root.findViewById(R.id.btn_enable_visualizer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    super.onPermissionDenied(response);
                                }

                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    root.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                    root.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                    // The service receives the enable action before the view is
                                    // attached and started.
                                    Intent intent = new Intent(requireContext(), PlaybackService.class);
                                    intent.setAction("action_enable_visualizer");
                                    requireContext().startService(intent);
                                    attachVisualizer();
                                }
                            }).check();
                }
            });
        }
        // The banner is requested whether or not the permission is held.
        loadBannerAd(root);
    }

    @Override
    public void onDestroyView() {
        // The manager outlives this page, so it lets go of the view and its activity here.
        VisualizerManager.getInstance().setVisualizerView(null);
        super.onDestroyView();
    }

    void attachVisualizer() {
        // The manager gets the view first, then start runs on it; a null view is still passed to
        // the manager but is not started.
        VisualizerManager.getInstance().setVisualizerView(visualizerView);
        if (visualizerView != null) {
            visualizerView.start();
        }
    }

    private boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... perms) {
        // Below Android 6.0 permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Every listed permission must be granted; the first one missing returns false.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
