// Stand-in replacement of the xUtils3 library (org.xutils): the HTTP client the app gets from
// x.http(); requests run in the background and report on the main thread (see HttpTask).
package org.xutils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public interface HttpManager {

    <T> Callback.Cancelable get(RequestParams entity, Callback.CommonCallback<T> callback);

    <T> Callback.Cancelable post(RequestParams entity, Callback.CommonCallback<T> callback);
}
