// Stand-in for the shrunk SQLite runtime's shared statement.
package b.v;

public class n {
    final f database;
    final String sql;

    public n(f database, String sql) {
        this.database = database;
        this.sql = sql;
    }

    public b.w.a.f_2 a() {
        database.b();
        return new b.w.a.g.f_2(database.a.compileStatement(sql));
    }

    public void a(b.w.a.f_2 statement) {
        ((b.w.a.g.f_2) statement).close();
    }
}
