package mch.careware.android.Adapter;

/**
 *
 * A Exception that represents that op is not opened for work
 *
 */
public final class NoOpenWorkTimeException extends WorkTimeException{
    /**
     * ID used for serialization
     */
    private static final long serialVersionUID = 1516248990725724967L;
}
