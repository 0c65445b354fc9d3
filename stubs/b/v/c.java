// Stand-in for the shrunk SQLite runtime's insertion helper.
package b.v;

import android.content.ContentValues;

public abstract class c<T> {
    final f database;
    final String table;

    protected c(f database, String table) {
        this.database = database;
        this.table = table;
    }

    protected abstract ContentValues b(T entity);

    public final void a(Iterable<? extends T> entities) {
        for (T entity : entities)
            database.a.insertOrThrow(table, null, b(entity));
    }
}
