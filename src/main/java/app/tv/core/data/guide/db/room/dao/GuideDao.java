package app.tv.core.data.guide.db.room.dao;

public interface GuideDao {
    /**
     * Number of rows in programmes.
     */
    long count();

    // deletes the programmes that ended more than 12 hours ago
    void cleanUp();

    /**
     * Runs SQLite VACUUM to shrink the file after deletions.
     */
    void compact();
}
