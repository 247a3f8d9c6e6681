package jp.co.gallarix.hybridapp.appbase;

/**
 * A value that may be absent (see OptionFactory, OptionBase, PresentOption, EmptyOption).
 */
public interface Option<T> {
    boolean isPresent();

    /**
     * @throws java.util.NoSuchElementException when the option is empty.
     */
    T get();

    Object getValueOrNull();

    /**
     * A present null and an empty option both give null here.
     */
    default T orNull() {
        return isPresent() ? get() : null;
    }
}
