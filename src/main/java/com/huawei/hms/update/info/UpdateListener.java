// Stand-in for the HMS SDK's updater interface (com.huawei.hms.update.info). The SDK's own
// implementation checks and downloads against Huawei's update server; here there is only the
// interface, and the host supplies the implementation (a plain one that answers locally).
// It sits in src/main/java beside UpdateInfo (first commit), which it names, because stubs/
// must compile on its own.
package com.huawei.hms.update.info;

import java.io.File;

public interface UpdateListener {

    void checkUpdate(ResultCallback callback);

    void download(UpdateInfo info, File file, ProgressCallback callback);

    void cancel();
}
