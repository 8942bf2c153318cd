/*
 * A singly linked FIFO of QueueNode records: push adds one node at the tail, append splices
 * another queue's whole chain onto the end, and poll removes from the head.
 */
package app.game;

final class LinkedQueue {
    int stamp;
    QueueNode head;
    QueueNode tail;

    final QueueNode poll() {
        QueueNode node = head;
        QueueNode next;
        // Head equal to tail means one node or none (both null), so polling empties the queue; an
        // empty queue returns null.
        if (node == tail) {
            next = null;
            tail = null;
        } else {
            next = node.next;
        }
        head = next;
        return node;
    }

    final void append(LinkedQueue other) {
        QueueNode node = other.head;
        if (node == null)
            return;
        if (head == null)
            head = node;
        else
            tail.next = node;
        tail = other.tail;
    }

    final void push(QueueNode node) {
        if (head == null) {
            tail = node;
            head = node;
        } else {
            tail.next = node;
            tail = node;
        }
    }
}
