/*
 * A marker interface with no methods, implemented by the HTTP request class.
 */
package app.request;

public interface TrackedRequest {
}
