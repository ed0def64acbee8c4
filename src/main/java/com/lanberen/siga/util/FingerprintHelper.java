package com.lanberen.siga.util;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication and reports its outcome to the listener. Call startAuth to
 * listen for a finger and cancel to stop listening.
 */
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintHelperListener {
        /**
         * A finger was not recognised, or the sensor reported an error (the text says which).
         */
        void authenticationFailed(String errorCode);

        void authenticationSuccess(FingerprintManager.AuthenticationResult authenticationResult);
    }

    private final FingerprintHelperListener listener;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(FingerprintHelperListener listener) {
        this.listener = listener;
    }

    /**
     * The caller has checked the settings with FingerprintUtil.checkFingerPrintSettings.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // The error that follows our own cancel is not a failed attempt.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            listener.authenticationFailed(String.valueOf(errString));
        }
    }

    @Override
    public void onAuthenticationFailed() {
        listener.authenticationFailed("Fingerprint not recognised");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.authenticationSuccess(result);
    }
}
