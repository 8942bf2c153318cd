/*
 * Final pooling node with no behavior beyond PoolableNode's free-list handling.
 */
package mojo;

public final class PooledGroup extends PoolableNode {
}
