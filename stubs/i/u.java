// Stand-in for the shrunk HTTP client's URL.
package i;

import okhttp3.HttpUrl;

public final class u {
    final HttpUrl url;
    public final String h;

    u(String text) {
        url = HttpUrl.get(text);
        h = text;
    }
}
