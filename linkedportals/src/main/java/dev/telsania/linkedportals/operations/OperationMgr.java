package dev.telsania.linkedportals.operations;

import dev.telsania.linkedportals.LinkedPortals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Supplier;

/**
 * Queues operations and executes a limited number of them on each call to
 * {@link #execute()}, spreading the work over several ticks.
 */
public final class OperationMgr
{
   /**
    * Unbounded queue, so add never blocks or rejects.
    */
   private final BlockingQueue<IOperation> queuedOps =
      new LinkedBlockingDeque<>();

   private final LinkedPortals plugin;
   private final int minOpsPerTick;
   private final int maxTickDelay;

   /**
    * Initializes the mgr.
    *
    * @param plugin reference to main plugin.
    * @param minOpsPerTick minimum number of ops to perform per tick.
    * @param maxTickDelay number of ticks over which the currently queued ops
    *                        are spread.
    */
   public OperationMgr(final LinkedPortals plugin, final int minOpsPerTick, final int maxTickDelay)
   {
      this.plugin = plugin;
      this.minOpsPerTick = minOpsPerTick;
      this.maxTickDelay = maxTickDelay;
   }

   /**
    * Adds an operation to the queue.
    *
    * @param op described operation.
    */
   public void add(final IOperation op)
   {
      this.queuedOps.add(op);
   }

   /**
    * Executes operations according to the following linear formula:
    * <p>
    * {@code Math.max(this.queuedOps.size() / this.maxTickDelay, this.minOpsPerTick)}
    */
   public void execute()
   {
      // nothing queued, nothing to do.
      if (this.queuedOps.isEmpty())
      {
         return;
      }

      // determine how many ops to do during this tick. we'll always do at
      // least `this.minOpsPerTick` per tick, unless fewer than that are
      // queued.
      final int opsToPerformThisTick =
         Math.max(this.queuedOps.size() / this.maxTickDelay, this.minOpsPerTick);

      // take up to that many operations from the queue.
      final List<IOperation> ops = new ArrayList<>();
      // drainTo takes at most that many in FIFO order, so with fewer queued, all of them are run;
      // ops added by running ops wait for a later call.
      this.queuedOps.drainTo(ops, opsToPerformThisTick);

      // perform the selected operations, reporting null pointers instead of
      // letting them abort the remaining ops.
      for (final IOperation op : ops)
      {
         try
         {
            op.execute(this);
         }
         catch (NullPointerException ex)
         {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            this.plugin.error(() -> String.format("OperationMgr() backtrace: %s", sw));
         }
      }
   }

   /**
    * Accessor for the plugin this mgr belongs to.
    *
    * @return plugin reference.
    */
   public LinkedPortals getPlugin()
   {
      return this.plugin;
   }

   /**
    * Wrapper around {@link LinkedPortals#debug(Supplier)}.
    *
    * @param message message to send only if in debug mode.
    */
   public void debug(final Supplier<String> message)
   {
      this.plugin.debug(message);
   }
}
