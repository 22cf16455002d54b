/* Stand-in for the platform's database route: names the database a statement goes to. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();

    private DBRoute() {
    }
}
