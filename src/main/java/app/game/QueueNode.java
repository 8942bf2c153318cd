/*
 * A LinkedQueue link carrying an entity with a cell position and a level.
 */
package app.game;

final class QueueNode {
    QueueNode next;
    Entity entity;
    int cellX;
    int cellY;
    int level;
}
