package com.lanberen.siga.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Whether fingerprint login can be offered on this device.
 */
public class FingerprintUtil {

    /**
     * True when the device has a fingerprint sensor, the app holds USE_FINGERPRINT and at least
     * one fingerprint is enrolled.
     */
    public static boolean checkFingerPrintSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return fingerprintManager.hasEnrolledFingerprints();
    }
}
