// Stand-in for Minecraft 1.21.1 (not the real game): how far the client is between two 50 ms game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    final class Timer implements DeltaTracker {
        private static final double TICK_NANOS = 50_000_000.0;
        private long lastTickNanos = System.nanoTime();
        private long lastFrameNanos = lastTickNanos;
        private float partialTick;
        private float frameDeltaTicks;
        private float pausedPartialTick;
        private boolean paused;

        /** Called when the client starts rendering a frame. */
        public void advanceFrame() {
            long now = System.nanoTime();
            frameDeltaTicks = (float) ((now - lastFrameNanos) / TICK_NANOS);
            lastFrameNanos = now;
            partialTick = (float) Math.min(1.0, (now - lastTickNanos) / TICK_NANOS);
        }

        /** Called when a game tick has run. */
        public void tickDone() {
            lastTickNanos = System.nanoTime();
            partialTick = 0f;
        }

        public void setPaused(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }
    }
}
