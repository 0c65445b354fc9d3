// Stand-in for the shrunk HTTP client's headers.
package i;

import okhttp3.Headers;

public final class s {
    final Headers.Builder headers;

    s(Headers.Builder headers) {
        this.headers = headers;
    }

    public String a(String name) {
        return headers.get(name);
    }

    public s a(String name, String value) {
        headers.add(name, value);
        return this;
    }
}
