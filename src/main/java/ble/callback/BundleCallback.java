/*
 * Result callback whose payload is an Android Bundle.
 */
package ble.callback;

import android.os.Bundle;

public interface BundleCallback extends ResultCallback<Bundle> {
}
