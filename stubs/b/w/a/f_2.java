// Stand-in for the shrunk SQLite runtime's compiled statement.
package b.w.a;

public interface f_2 {
}
