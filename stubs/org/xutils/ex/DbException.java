// Stand-in replacement of the xUtils3 library (org.xutils): the checked error of every DbManager
// operation.
package org.xutils.ex;

import java.io.IOException;

public class DbException extends IOException {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
