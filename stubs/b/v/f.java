// Stand-in for the shrunk SQLite runtime's database holder.
package b.v;

import android.database.sqlite.SQLiteDatabase;

public abstract class f {
    public final SQLiteDatabase a;

    protected f(SQLiteDatabase database) {
        a = database;
    }

    // throws when the database is closed
    public void b() {
        if (!a.isOpen()) throw new IllegalStateException("The database is closed");
    }

    public void c() {
        a.beginTransaction();
    }

    public void n() {
        a.setTransactionSuccessful();
    }

    public void f() {
        a.endTransaction();
    }
}
