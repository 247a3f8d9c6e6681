package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

/**
 * An option without a value; INSTANCE is shared by all empty options.
 * @hide
 */
final class EmptyOption<T> extends OptionBase<T> {
    /**
     * Raw-typed because it holds no value, so one instance serves every T.
     */
    public static final EmptyOption INSTANCE = new EmptyOption();

    @Override
    public final boolean isPresent() {
        return false;
    }

    @Override
    public final T get() {
        // Callers must check isPresent first or use orNull.
        throw new NoSuchElementException("no value present");
    }

    @Override
    public final int hashCode() {
        // Equal to the hash of a PresentOption holding null, which equals this.
        return 0;
    }
}
