/*
 * Empty abstract base type with only a public no-argument constructor and no other members.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class AbstractContentsHelper {
    public AbstractContentsHelper() {
    }
}
