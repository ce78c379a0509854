// Stand-in of the host platform's API: the level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
