package com.amazon.dcp.framework;

import android.os.UserHandle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class gives access to android user ids and android userHandle via reflection.
 */
public final class UserHandleExtensions {

    /**
     * Convention per {@link UserHandle#getUserId}
     */
    public static final int PER_USER_RANGE = 100000;
    
    /**
     * Special userId that is used to represent all users (including current). See UserHandle
     * javadocs for more detail.
     */
    public static final int USER_ALL = -1;
    
    /**
     * Special userId that is used to represent the current user. See UserHandle
     * javadocs for more detail.
     */
    public static final int USER_CURRENT = -2;
    
    /**
     * Constructor
     */
    private UserHandleExtensions() {

    }
    
    /**
     * Returns the android UserHandle associated with the uid.
     * @param uid
     *            the uid to convert to a UserHandle
     * @return the UserHandle closest to the uid
     */
    public static UserHandle getUserHandleFromUid(final int uid) {
        return getUserHandle(getUserIdFromUid(uid));
    }
    
    /**
     * Returns the android userId associated with the uid.
     * @param uid
     *            the uid to convert to a userId
     * @return the userId closest to the uid
     */
    public static int getUserIdFromUid(final int uid) {
        // Must match UserHandle.getUserId
        return uid / PER_USER_RANGE;
    }
    
    /**
     * Returns the current user id (not the account owner!).
     * @return the android userId of the current user
     */
    public static int myUserId() {
        return getUserIdFromUid(android.os.Process.myUid());
    }

    /**
     * Handles {@link Exception}s thrown from UserHandle's methods when accessed by reflection
     * @param e
     *            the {@link Exception} thrown
     */
    private static void handleReflectionException(final Exception e) {
        throw new IllegalArgumentException("Failed to construct UserHandle via reflection.", e);
    }
    
    /**
     * Returns the android UserHandle associated with identifier.
     * The identifier could be {@link #USER_ALL}, {@link #USER_CURRENT} or a user id.
     * @param identifier
     *            the user id to convert to a UserHandle
     * @return the UserHandle associated with the id
     * @throws IllegalArgumentException if the UserHandle could not be constructed
     */
    public static UserHandle getUserHandle(final int identifier) {
        UserHandle userHandle = null;
        try {
            Constructor<UserHandle> uh = UserHandle.class.getConstructor(int.class);
            userHandle = uh.newInstance(identifier);
        } catch (NoSuchMethodException e) {
            handleReflectionException(e);
        } catch (InvocationTargetException e) {
            handleReflectionException(e);
        } catch (InstantiationException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        }
        return userHandle;
    }
}
