/*
 * Static factories for Option: of rejects null with NullPointerException, while ofNullable turns
 * null into the shared EmptyOption.INSTANCE.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

public abstract class OptionFactory {
    public static <T> Option<T> of(T value) {
        return new PresentOption(Objects.requireNonNull(value));
    }

    public static <T> Option<T> ofNullable(T value) {
        return value == null ? EmptyOption.INSTANCE : new PresentOption(value);
    }
}
