// Stand-in for Minecraft's MultiBufferSource: collects screen-space polygons until the GUI flushes them.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public interface MultiBufferSource {
    /** Queues one filled polygon already in GUI pixels; depth orders it (larger is nearer). */
    void addPolygon(float[] xs, float[] ys, float depth, int argb);

    record Polygon(float[] xs, float[] ys, float depth, int argb) {}

    class BufferSource implements MultiBufferSource {
        private final List<Polygon> pending = new ArrayList<>();

        @Override
        public void addPolygon(float[] xs, float[] ys, float depth, int argb) {
            pending.add(new Polygon(xs.clone(), ys.clone(), depth, argb));
        }

        /** Hands the queued polygons, farthest first, to the painter and empties the queue. */
        public void endBatch(Consumer<Polygon> painter) {
            List<Polygon> batch = new ArrayList<>(pending);
            pending.clear();
            batch.sort(Comparator.comparingDouble(Polygon::depth));
            batch.forEach(painter);
        }
    }
}
