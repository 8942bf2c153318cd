/*
 * Concrete event dispatcher that adds nothing to the inherited listener handling.
 */
package mojo;

public class DefaultDispatcher extends EventDispatcher {
}
