// Stand-in for the shrunk HTTP client's response.
package i;

import okhttp3.Response;

public final class c0 implements AutoCloseable {
    final Response response;
    public final int e;
    public final s j;
    public final e0 k;

    c0(Response response) {
        this.response = response;
        e = response.code();
        j = new s(response.headers().newBuilder());
        k = response.body() == null ? null : new e0(response.body());
    }

    @Override
    public void close() {
        response.close();
    }
}
