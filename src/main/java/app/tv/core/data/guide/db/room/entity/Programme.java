/*
 * ProgrammeBase plus the text columns that GuideDaoImpl writes for each programme.
 */
package app.tv.core.data.guide.db.room.entity;

public class Programme extends ProgrammeBase {
    public String title;
    public String description;
    public String genres;
    public String extraInfo;
}
