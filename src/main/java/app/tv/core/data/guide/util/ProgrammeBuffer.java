package app.tv.core.data.guide.util;

import java.util.ArrayList;
import java.util.function.Consumer;

// gathers items and hands them on in batches of up to capacity
public class ProgrammeBuffer<T> {
    /**
     * Not checked here. Callers compare the item count with it.
     */
    public final int capacity;
    public ArrayList<T> items = new ArrayList<>();
    public Consumer<ArrayList<T>> onFlush;

    public ProgrammeBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * An empty buffer returns before calling onFlush, so onFlush may stay unset until items
     * arrive.
     */
    public void flush() {
        if (items.isEmpty()) return;
        ArrayList<T> batch = items;
        // Swapped before the callback, so items added during onFlush go into the next batch.
        items = new ArrayList<>();
        onFlush.accept(batch);
    }
}
