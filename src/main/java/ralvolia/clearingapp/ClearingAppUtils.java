/*
 * Declares an empty final class with no members.
 */
package ralvolia.clearingapp;

public final class  ClearingAppUtils {
}
