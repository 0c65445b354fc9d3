// Stand-in for the shrunk HTTP client's call.
package i;

import java.io.IOException;

import okhttp3.Request;

public final class y {
    final w client;
    final z request;

    y(w client, z request) {
        this.client = client;
        this.request = request;
    }

    public c0 a() throws IOException {
        Request r = new Request.Builder().url(request.a.url).headers(request.c.headers.build()).build();
        return new c0(client.client.newCall(r).execute());
    }
}
