// Stand-in for the shrunk HTTP client, over okhttp3.
package i;

import okhttp3.OkHttpClient;

public final class w {
    final OkHttpClient client = new OkHttpClient();

    public y a(z request) {
        return new y(this, request);
    }

    public static final class a_2 {
        public w a() {
            return new w();
        }
    }
}
