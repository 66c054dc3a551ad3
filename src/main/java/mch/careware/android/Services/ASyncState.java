package mch.careware.android.Services;

import mch.careware.android.Sync.SyncObjectResult;

/**
 * One step of the attachment sync of SyncService. PerformSync runs StartStateAction and then the
 * state DetermineNextState returns, until there is none or a state was cancelled. Cancel may be
 * called from another thread; it runs CancelAction, which sets the state cancelled.
 *
 * A state is completed once SetPerformCompleted was called, and cancelled once SetPerformCancelled
 * was called. It is faulted while neither holds and the current sync result is not 1 (success),
 * e.g. after a failed attempt stored Integer.MIN_VALUE or 2 (offline).
 */
public abstract class ASyncState
{
    private final SyncStatusInfo statusInfo;
    private volatile boolean completed;
    private volatile boolean cancelled;

    protected ASyncState(SyncStatusInfo info)
    {
        this.statusInfo = info;
    }

    protected abstract void StartStateAction();

    protected abstract void CancelAction();

    /**
     * Null when this is the last state.
     */
    protected abstract ASyncState DetermineNextState();

    public void PerformSync()
    {
        ASyncState state = this;
        while (state != null)
        {
            // A state cancelled before it starts still runs StartStateAction, which ends at once.
            state.StartStateAction();
            state = state.IsCancelled() ? null : state.DetermineNextState();
        }
    }

    public void Cancel()
    {
        CancelAction();
    }

    public boolean IsCancelled()
    {
        return cancelled;
    }

    public boolean IsCompleted()
    {
        return completed;
    }

    public boolean IsFaulted()
    {
        if (completed || cancelled)
            return false;

        SyncObjectResult result = statusInfo.getSyncResult();
        return result != null && result.getResult() != null && result.getResult().intValue() != SyncObjectResult.RESULT_OK;
    }

    protected void SetPerformCancelled()
    {
        cancelled = true;
    }

    protected void SetPerformCompleted()
    {
        completed = true;
    }
}
