/*
 * The base class for the mod's event listeners. Each subclass names itself and hooks its own
 * events in registerListeners, which the client entry point calls once. All of them share a
 * tick-delay executor and the mob mapping listener set up by E2AMappingListener. Each instance
 * also gets the game client and a logger named after its concrete class.
 */
package pers.XiaoShadiao.skydiao.eventbuslistener;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractListener {
    /**
     * A single shared instance. Constructing it, when this class is first initialised, hooks its
     * tick handler.
     */
    public static final DelayTickExecutor delayTickExecutor = new DelayTickExecutor();
    /** Set by the E2AMappingListener constructor. */
    protected static E2AMappingListener e2AMappingListener;

    protected final Minecraft mc = Minecraft.getInstance();
    /**
     * getClass() gives each subclass its own logger name.
     */
    protected final Logger logger = LogManager.getLogger(getClass());

    public abstract String getListenerName();

    public abstract void registerListeners();

    /** Runs tasks on the client thread after a number of END_CLIENT_TICKs. */
    public static final class DelayTickExecutor {
        /**
         * tick reads and changes this list on the client thread without any locking.
         */
        private final List<DelayedTask> tasks = new ArrayList<>();

        private DelayTickExecutor() {
            ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        }

        /**
         * The count is decremented before it is tested. So ticks = 3 runs at the end of the third
         * tick from now, and 1, 0 or a negative count all run at the end of the next tick.
         */
        public void delayExec(Runnable task, int ticks) {
            tasks.add(new DelayedTask(task, ticks));
        }

        private void tick() {
            // A copy, so tasks may queue new tasks; those wait for the next tick.
            for (DelayedTask task : List.copyOf(tasks)) {
                if (--task.ticksLeft <= 0) {
                    // The task is removed before it runs, so a task that throws is not run again.
                    // However, the throw ends this tick's loop, and the tasks after it wait for
                    // the next tick.
                    tasks.remove(task);
                    task.runnable.run();
                }
            }
        }

        private static final class DelayedTask {
            private final Runnable runnable;
            private int ticksLeft;

            private DelayedTask(Runnable runnable, int ticksLeft) {
                this.runnable = runnable;
                this.ticksLeft = ticksLeft;
            }
        }
    }
}
