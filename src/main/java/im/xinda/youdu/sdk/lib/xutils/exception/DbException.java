/*
 * Checked exception for database mapping and access failures, carrying a message, a cause, or
 * both.
 */
package im.xinda.youdu.sdk.lib.xutils.exception;

public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
