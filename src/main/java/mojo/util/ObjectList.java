package mojo.util;

public final class ObjectList {

    public int size;
    public Object[] elements;

    public int capacity;

    public ObjectList() {
        // Starts with room for 16 elements, with size and capacity at zero.
        elements = new Object[16];
    }
}
