/*
 * A marker interface with no methods, implemented by the response header handler.
 */
package app.request;

public interface ResponseHeaderListener {
}
