package dev.telsania.linkedportals.operations;

/**
 * An operation which is queued in an {@link OperationMgr} and executed later
 * when the mgr processes its queue.
 */
@FunctionalInterface
public interface IOperation
{
   /**
    * Executes the operation.
    *
    * @param operationMgr mgr executing the op.
    */
   void execute(final OperationMgr operationMgr);
}
