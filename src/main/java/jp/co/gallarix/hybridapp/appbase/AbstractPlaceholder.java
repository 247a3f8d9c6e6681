package jp.co.gallarix.hybridapp.appbase;

/**
 * Empty class without members.
 * @hide
 */
public abstract class AbstractPlaceholder {}
