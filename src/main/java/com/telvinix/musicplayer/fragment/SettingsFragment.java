/*
 * Presents the app's settings and writes each choice straight to the shared preferences loaded in
 * onCreate. onViewCreated wires the toolbar and rows, then fills the language and history
 * summaries and the lock-screen switch from stored values, so the preferences and the song-count
 * array must exist before the view does. Row clicks go through a single onClick switch: dialogs
 * change the language or the history size, and the lock-screen row passes an overlay permission
 * request and a phone-state permission check before toggleLockScreen flips the switch, saves the
 * flag and starts or stops LockService. The overlay request's outcome comes back in
 * onActivityResult.
 */
package com.telvinix.musicplayer.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.goodapp.core.AdBannerLoader;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.service.LockService;

import java.util.Locale;

/**
 * The settings screen.
 */

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Marks the overlay-permission screen's result in onActivityResult; any other request code is
     * passed to the superclass.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;
    private TextView languageSummary;
    private TextView numOfSongSummary;
    /**
     * Entries of the history-size list, loaded once in onCreate; each must parse as an int because
     * the chosen one is stored with Integer.parseInt.
     */
    private String[] numOfSongValues;
    /**
     * Holds the current lock-screen state; onClick and toggleLockScreen both read and invert it,
     * so the switch decides what the next tap means.
     */
    private SwitchCompat lockScreenSwitch;
    private SharedPreferences preferences;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppUtils.getPreferences(getActivity());
        numOfSongValues = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initToolbar(view);
        initViews(view);
        updateLanguageSummary();
        updateNumOfSongSummary();
        initLockScreenSwitch(view);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops this fragment from the activity's back stack.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
    }

    private void initViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        numOfSongSummary = view.findViewById(R.id.num_of_song);

        // Every row shares this fragment as its click listener; onClick tells them apart by view
        // id.
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
        view.findViewById(R.id.buy_pro).setOnClickListener(this);

        FrameLayout adView = view.findViewById(R.id.admob_banner);
        AdBannerLoader.with(requireActivity(),adView).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.language:
                // Language
                showLanguageDialog();
                break;
            case R.id.num_of_song_history:
                // Number of songs kept in the history
                showNumOfSongDialog();
                break;
            case R.id.feedback:
                // Feedback
                AppUtils.sendFeedback(requireActivity(), getString(com.karumi.dexter.R.string.app_name), "support@videoplayer.example");
                break;
            case R.id.about:
                // About
                try {
                    // The about message appends the installed version name; a
                    // NameNotFoundException is only printed and no dialog appears.
                    PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                    String msg = getString(R.string.msg_about) + ": " + pInfo.versionName;
                    DialogUtil.showMessageDialog(getActivity(), getString(R.string.menu_about), msg, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.enable_lock_screen:
                // Lock screen
                boolean isCancel = preferences.getBoolean("pref_cancel_enable_lock_screen", false);
                if(isCancel){
                    ToastHelper.show(getContext(), getString(R.string.msg_cannot_enable_lock_screen), Toast.LENGTH_SHORT);
                    return;
                }
                // enabled is the state this tap asks for, the inverse of what the switch shows
                // now.
                boolean enabled = !lockScreenSwitch.isChecked();
                // Overlay permission is checked only when turning on and only on API 23 and later,
                // where Settings.canDrawOverlays exists; without the permission the system
                // settings screen opens and the switch stays unchanged.
                if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        // Ask permission to draw over other apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + requireActivity().getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
                        break;
                    }
                }

                // After the overlay step, turning on also asks for READ_PHONE_STATE through
                // Dexter; the grant and the denial callback both toggle, so the lock screen is
                // enabled either way and a denial only adds a warning toast.
                if(enabled){
                    Dexter.withActivity(requireActivity())
                            .withPermission("android.permission.READ_PHONE_STATE")
                            .withListener(new BasePermissionListener() {
                                @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                                    super.onPermissionDenied(response);
                                    toggleLockScreen();
                                    ToastHelper.show(requireContext(), "If you do not grant this permission, the screen lock will not be lost when a call comes in", Toast.LENGTH_SHORT);
                                }

                                @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    toggleLockScreen();
                                }
                            }).check();
                }else {
                    // Turning off needs no permission and toggles at once.
                    toggleLockScreen();
                }
                break;
            case R.id.buy_pro:
                // Open the pro version
                AppUtils.openAppPage(requireContext(), "com.goodapp.videoplayer.movie.musicplayer.pro");
                break;
        }
    }

    private void showNumOfSongDialog() {
        // The preselected entry is found by matching the summary text against the list; when
        // nothing matches, the first entry is checked.
        String currentValue = numOfSongSummary.getText().toString();
        int checkedItem = 0;
        for (int i = 0; i < numOfSongValues.length; i++) {
            if (numOfSongValues[i].equalsIgnoreCase(currentValue)) {
                checkedItem = i;
                break;
            }
        }

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, checkedItem, ((dialogInterface, which) -> {
                    numOfSongSummary.setText(numOfSongValues[which]);
                    preferences.edit().putInt("pref_num_of_song_history", Integer.parseInt(numOfSongValues[which])).apply();
                    dialogInterface.dismiss();
                }))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // getWindow can return null, so the animation style is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showLanguageDialog() {
        try {
            // With no saved choice, the device's default language code is used to preselect an
            // entry.
            String language = preferences.getString("pref_language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }

            String[] values = getResources().getStringArray(R.array.entries_list_language);
            String[] items = new String[values.length];
            int checkedItem = 0;
            for (int i = 0; i < values.length; i++) {
                // Each language code is shown by its display name in the current locale; the loop
                // has no break, so when several codes match, the last one is checked.
                items[i] = new Locale(values[i]).getDisplayLanguage();

                if (language.equalsIgnoreCase(values[i])) {
                    checkedItem = i;
                }
            }

            Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(items, checkedItem, ((dialogInterface, which) -> {
                        // Only the language code is saved; the toast tells the user that the
                        // change takes effect after a restart.
                        preferences.edit().putString("pref_language", values[which]).apply();
                        languageSummary.setText(items[which]);
                        ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                        dialogInterface.dismiss();
                    }))
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the saved language, or the device default when none is stored, by its display name.
     */
    private void updateLanguageSummary() {
        try {
            String language = preferences.getString("pref_language", null);
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }

            Locale locale = new Locale(language);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateNumOfSongSummary() {
        // 50 is the value shown when no history size has been stored yet.
        int numOfSongs = preferences.getInt("pref_num_of_song_history", 50);
        numOfSongSummary.setText(String.valueOf(numOfSongs));
    }

    /**
     * Flips the switch, stores the new state under pref_enable_lock_screen and starts or stops
     * LockService to match; onClick calls it only after any needed permission step.
     */
    private void toggleLockScreen(){
        boolean enabled = !lockScreenSwitch.isChecked();
        lockScreenSwitch.setChecked(enabled);
        preferences.edit().putBoolean("pref_enable_lock_screen", enabled).apply();
        if (enabled) {
            requireContext().startService(new Intent(getActivity(), LockService.class));
        } else {
            requireContext().stopService(new Intent(getActivity(), LockService.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only reports an overlay permission that is still missing; a grant does not toggle the
        // switch here, so the user taps the row again to go on.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check if the permission is granted or not.
                if (!Settings.canDrawOverlays(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.draw_other_app_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initLockScreenSwitch(View view) {
        // When the cancel flag is set, the stored enable flag is cleared first, so in that case
        // the switch shows off.
        boolean isCancel = preferences.getBoolean("pref_cancel_enable_lock_screen", false);
        if (isCancel){
            preferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
        }
        lockScreenSwitch = view.findViewById(R.id.switch_enable_lock_screen);
        lockScreenSwitch.setChecked(preferences.getBoolean("pref_enable_lock_screen", false));
    }
}
