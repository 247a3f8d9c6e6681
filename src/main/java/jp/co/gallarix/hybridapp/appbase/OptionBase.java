/*
 * Builds the nullable accessor and equality on top of isPresent and get, so subclasses supply only
 * those.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

/**
 * @hide
 */
abstract class OptionBase<T> implements Option<T> {

    @Override
    public final Object getValueOrNull() {
        return isPresent() ? get() : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Option<?>)) {
            return false;
        }

        Option<T> another = (Option<T>) obj;
        // Both empty is equal. Both present compares values with Objects.equals, across any Option
        // implementations.
        return isPresent() ? (another.isPresent() && Objects.equals(get(), another.get())): !another.isPresent();
    }

    public OptionBase() {}
}
