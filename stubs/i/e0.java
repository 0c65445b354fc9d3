// Stand-in for the shrunk HTTP client's response body.
package i;

import java.io.InputStream;

import okhttp3.ResponseBody;

public final class e0 implements AutoCloseable {
    final ResponseBody body;

    e0(ResponseBody body) {
        this.body = body;
    }

    public long l() {
        return body.contentLength();
    }

    public InputStream j() {
        return body.byteStream();
    }

    @Override
    public void close() {
        body.close();
    }
}
