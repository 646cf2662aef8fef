/*
 * Checks the app's signing certificates against a stored digest. It MD5-hashes every signature of
 * the running package in order and compares the result with bytes from SignatureStore. Any
 * exception along the way leaves the result false.
 */
package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.guard.sign.SignatureStore;

import java.security.MessageDigest;
import java.util.Arrays;

public final class SignatureChecker {

    public static boolean isSignatureValid(Context ctx) {
        boolean result = false;
        String packageName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                digest.update(signature.toByteArray());
            }
            // The expected bytes come from SignatureStore.digestFor, keyed by this class's
            // hashCode; a mismatch or a null lookup gives false.
            result = Arrays.equals(digest.digest(), SignatureStore.digestFor(SignatureChecker.class.hashCode()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
