/* Stand-in for the platform's message box answers; each has a numeric value used as a button key. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(1), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
