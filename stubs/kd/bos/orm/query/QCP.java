/* Stand-in for the platform's filter operator names. */
package kd.bos.orm.query;

/**
 * Only two operators are named here, while the platform's QCP names many more.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
