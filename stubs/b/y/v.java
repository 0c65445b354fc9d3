// Stand-in for a shrunk helper: the HTTP client's builder, and Base64 Java deserialization.
package b.y;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import okhttp3.OkHttpClient;

public final class v {
    public static OkHttpClient.Builder b() {
        return new OkHttpClient.Builder();
    }

    public static Object b(String text) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return in.readObject();
        }
    }
}
