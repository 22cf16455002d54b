/* Stand-in for the platform's message levels of an operation result. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
