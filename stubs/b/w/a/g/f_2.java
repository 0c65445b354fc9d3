// Stand-in for the shrunk SQLite runtime's compiled statement, over SQLiteStatement.
package b.w.a.g;

import android.database.sqlite.SQLiteStatement;

public final class f_2 implements b.w.a.f_2 {
    final SQLiteStatement statement;

    public f_2(SQLiteStatement statement) {
        this.statement = statement;
    }

    public int b() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
