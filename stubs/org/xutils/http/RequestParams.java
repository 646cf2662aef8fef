// Stand-in replacement of the xUtils3 library (org.xutils): one HTTP request as the app builds it
// (URL, headers, body parameters and file parts, timeouts, download target). toBackendUrl is the
// backend setting shared with the other stand-ins: with the system property backend.url set,
// every request goes to that base URL with its own path and query kept.
package org.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    /** Name of the system property that points every request at one backend. */
    public static final String BACKEND_PROPERTY = "backend.url";

    final String uri;
    final List<Header> headers = new ArrayList<>();
    final List<Object[]> bodyParams = new ArrayList<>();
    boolean multipart;
    int connectTimeout = 15000;
    long cacheMaxAge;
    String saveFilePath;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    /**
     * Returns url unchanged while the system property backend.url is unset or empty; otherwise
     * that base URL followed by url's path, query and fragment (whatever its scheme and host).
     */
    public static String toBackendUrl(String url) {
        String base = System.getProperty(BACKEND_PROPERTY);
        if (base == null || base.trim().isEmpty() || url == null) {
            return url;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String rest = url;
        int scheme = url.indexOf("://");
        if (scheme > 0 && url.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            int pathStart = scheme + 3;
            while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
                pathStart++;
            }
            rest = url.substring(pathStart);
        }
        if (!rest.isEmpty() && rest.charAt(0) != '/') {
            rest = "/" + rest;
        }
        return base + rest;
    }

    public void setCacheMaxAge(long cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    /** Downloads here always start from the first byte, so only false is supported. */
    public void setAutoResume(boolean autoResume) {
    }

    /** Downloads here always keep the path given to setSaveFilePath, so only false is supported. */
    public void setAutoRename(boolean autoRename) {
    }

    @Override
    public String toString() {
        return uri;
    }

    public static final class Header {
        public final String key;
        public final Object value;

        Header(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getValueStrOrNull() {
            return value == null ? null : value.toString();
        }
    }
}
