package dev.telsania.linkedportals.operations;

import dev.telsania.linkedportals.LinkedPortals;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;

/**
 * Container for subtypes of {@link IOperation}.
 */
public final class Operation
{
   /**
    * Send a message to a given player.
    */
   public static final class NotifyPlayer implements IOperation
   {
      private final Player player;
      private final String message;

      /**
       * Prepare op.
       *
       * @param player player to send message to.
       * @param message message to send.
       */
      public NotifyPlayer(final Player player, final String message)
      {
         this.player = player;
         this.message = message;
      }

      /**
       * How to execute.
       *
       * @param operationMgr mgr executing the op.
       */
      @Override
      public void execute(OperationMgr operationMgr)
      {
         // Runs later, when the mgr drains its queue, so the message arrives some ticks after the
         // op was created.
         this.player.sendMessage(this.message);
      }
   }

   /**
    * Hide an item frame if it holds a lodestone compass.
    */
   public static final class PlaceCompassInFrame implements IOperation
   {
      private final ItemFrame itemFrame;

      /**
       * Prepare op.
       *
       * @param itemFrame frame to modify.
       */
      public PlaceCompassInFrame(final ItemFrame itemFrame)
      {
         this.itemFrame = itemFrame;
      }

      /**
       * How to execute.
       *
       * @param operationMgr mgr executing the op.
       */
      @Override
      public void execute(OperationMgr operationMgr)
      {
         final LinkedPortals plugin = operationMgr.getPlugin();

         // The frame is checked again here because it may have changed or been removed between
         // queuing and execution; on failure the op is only logged and dropped.
         if (!plugin.isItemFrame(this.itemFrame))
         {
            operationMgr.debug(() -> String.format("PlaceCompassInFrame could not proceed with %s", this.itemFrame));
            return;
         }

         // Frames that don't hold a lodestone compass are left untouched, so queuing this op for
         // any frame is harmless.
         if (!plugin.isLodestoneCompassFrame(this.itemFrame))
         {
            return;
         }

         this.itemFrame.setVisible(false);
         operationMgr.debug(() -> "item frame now hidden");
      }
   }
}
