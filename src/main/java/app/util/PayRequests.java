/*
 * Builds pay-service requests. buildPayParams creates xUtils request parameters with client
 * headers and, for a logged-in account, an encrypted token. buildPayUrl copies those same headers
 * into a URL's query string. Both read language, version and channel from App statics.
 */
package app.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elmevik.ws.App;

import app.common.CipherUtils;
import app.common.Logger;
import app.common.NetworkUtils;
import app.model.UserAccount;

import java.util.List;

import org.xutils.http.RequestParams;

public final class PayRequests {

    /**
     * The three %s slots take the trade number, type and language. Version and device type are
     * fixed when the class loads.
     */
    public static final String PAY_URL_FORMAT = "https://api.payservice.example/pay/pre?tradeNo=%s&type=%s&lang=%s&version="
            + App.versionCode + "&hdType=" + "android";

    /**
     * 构建带公共请求头和 token 的请求参数
     */
    public static RequestParams buildPayParams(@NonNull String url) {
        // One timestamp serves both the header and the token, so the two match.
        final String timeStamp = NetworkUtils.currentTimestamp();

        App app = App.requireInstance();
        UserAccount userAccount = app.getAccount();

        RequestParams params = new RequestParams(url);
        params.setCacheMaxAge(1000);
        params.setConnectTimeout(3000);
        params.addHeader("lang", App.language);
        params.addHeader("app_version", App.versionCode);
        params.addHeader("channel", App.channel);
        params.addHeader("h_d_type", "android");
        params.addHeader("timestamp", timeStamp);
        if (userAccount != null) {
            try {
                // The token plaintext is accountId#accessToken#timestamp. If encryption throws,
                // the request goes out without a token header.
                String token = CipherUtils.encrypt(userAccount.getAccountId() + "#" + userAccount.getAccessToken() + "#" + timeStamp);
                params.addHeader("token", token);
            } catch (Exception ex) {
                Logger.error("add token fail:", ex);
            }
        }
        return params;
    }

    public static String buildPayUrl(final String url) {
        if (TextUtils.isEmpty(url)) return "";
        List<RequestParams.Header> list = buildPayParams(url).getHeaders();
        StringBuilder builder = new StringBuilder(128).append(url);
        // Picks the separator before the first appended pair. Headers with null values are
        // skipped. The final character, which is the last & or the separator itself when no pairs
        // were added, is then removed.
        if (!url.contains("?")) {
            builder.append("?");
        } else {
            builder.append("&");
        }
        for (RequestParams.Header header : list) {
            String v = header.getValueStrOrNull();
            if (v != null) {
                builder.append(header.key).append("=").append(Uri.encode(v));
                builder.append("&");
            }
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

}
