/*
 * Storage read access is checked first: when it is already granted, MainActivity opens at once,
 * and otherwise Dexter asks for it. A grant opens MainActivity and a denial closes the app, so
 * MainActivity only ever starts with access granted.
 */
package com.telvinix.musicplayer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

/**
 * Launcher: asks for storage access when it is not granted, then opens MainActivity with the
 * action it was started with (the widget starts it with action_expanded_panel).
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return after opening keeps Dexter from asking again for access that is already held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            openMainActivity();
            return;
        }

        Dexter.withContext(this)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        super.onPermissionGranted(response);
                        openMainActivity();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        super.onPermissionDenied(response);
                        // Without storage access there is nothing to list.
                        finish();
                    }
                }).check();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity expands its panel only when this action equals action_expanded_panel, so
        // dropping it would open a widget launch collapsed.
        intent.setAction(getIntent().getAction());
        startActivity(intent);
        // Finishing takes the splash off the back stack, so going back from MainActivity does not
        // return here.
        finish();
    }
}
