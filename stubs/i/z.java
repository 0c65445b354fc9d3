// Stand-in for the shrunk HTTP client's request and its builder.
package i;

import okhttp3.Headers;

public final class z {
    public final u a;
    public final s c;

    z(a_2 builder) {
        a = builder.a;
        c = builder.c;
    }

    public static final class a_2 {
        u a;
        public final s c = new s(new Headers.Builder());

        public a_2 a(String url) {
            a = new u(url);
            return this;
        }

        public z a() {
            return new z(this);
        }
    }
}
