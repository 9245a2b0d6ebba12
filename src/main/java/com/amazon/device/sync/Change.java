package com.amazon.device.sync;

/**
 * This class represents a differential change to a record.
 * The previous and current values may be null.
 * The present change could represent a <b>ADD</b>,<b>UPDATE</b>, or <b>DELETE</b> depending on how the previous and current are set.
 * @param <T> Record Model Type parameter.
 */
public class Change<T>{

    /**
     * Type of Change.
     *
     */
    public enum Type {
        /**
         * Indicates this change presently represents the addition of a record.
         * <p/>
         * Note: The following statements hold:<br/>
         * - {@code change.getType()==ADDED == (change.getCurrent()!=null) && (change.getPrevious()==null)} a record was added.<br/>
         */
        ADDED,

        /**
         * Indicates this change presently represents the updating of a record.
         * <p/>
         * Note: The following statements hold:<br/>
         * - {@code change.getType()==UPDATED == (change.getCurrent()!=null ) &&  (change.getPrevious()!=null) } a record was modified.<br/>
         */
        UPDATED,

        /**
         * Indicates this change presently represents the deletion of a record.
         * <p/>
         * Note: The following statements hold:<br/>
         * - {@code change.getType()==DELETED == (change.getCurrent()==null) && change.getPrevious()!=null } a record was deleted.<br/>
         */
        DELETED
    };

    private final T mPrevious;
    private final T mCurrent;
    private final Type mType;

    /*package*/ Change(T previous, T current, Type type) {
        mPrevious = previous;
        mCurrent = current;
        mType = type;
    }

    /**
     * Retrieve the previous value for this change
     * @return The object before this change was applied. This may be null.
     */
    public T getPrevious(){
        return mPrevious;
    }

    /**
     * Retrieve the current value for this change. This value represents the record after this change was applied.
     * @return The Current object.
     */
    public T getCurrent(){
        return mCurrent;
    }

    /**
     * Type of the change.
     * @return The Type paramater for this change.
     */
    public Type getType(){
        return mType;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof Change<?>)) {
            return false;
        }
        Change<T> anotherChange = (Change<T>) another;
        if (mPrevious == null) {
        	if (anotherChange.getPrevious() != null) {
        		return false;
        	}
        } else if (!mPrevious.equals(anotherChange.getPrevious())){
        	return false;
        }
        
        if (mCurrent == null) {
        	if (anotherChange.getCurrent() != null) {
        		return false;
        	}
        } else if (!mCurrent.equals(anotherChange.getCurrent())) {
            return false;
        }
        if (mType != anotherChange.getType()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 53;
        int result = 1;
        result = prime * result + ((mPrevious == null) ? 0 : mPrevious.hashCode());
        result = prime * result + ((mCurrent == null) ? 0 : mCurrent.hashCode());
        result = prime * result + mType.hashCode();
        return result;
    }
}
