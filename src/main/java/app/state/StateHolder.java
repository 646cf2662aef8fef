/*
 * Abstract contract for a Bundle-based save and restore, with a cache flag and a container view
 * id.
 */
package app.state;

import android.os.Bundle;
import android.support.annotation.IdRes;

public abstract class StateHolder {

    public abstract Bundle saveState();

    public abstract void restoreState(Bundle state);

    public abstract boolean isCacheable();

    @IdRes
    public abstract int getContainerId();

}
