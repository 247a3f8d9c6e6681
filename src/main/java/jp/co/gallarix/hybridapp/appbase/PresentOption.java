package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

/**
 * An option which holds its value.
 * @hide
 */
final class PresentOption<T> extends OptionBase<T> {

    /**
     * Holds its value. (a value can be nullable)
     */
    public final Object value;

    /**
     * Constructor.
     *
     * @param value A value which can be nullable.
     */
    public PresentOption(Object value) {
        this.value = value;
    }

    @Override
    public final boolean isPresent() {
        // Presence depends only on the value being non-null, so a PresentOption(null) behaves as
        // empty and equals any empty option.
        return value != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final T get() {
        return (T)value;
    }

    @Override
    public final int hashCode() {
        // This agrees with equals: equal values give equal hashes, and null gives 0.
        return value != null ? Objects.hashCode(value) : 0;
    }
}
