/*
 * Pairs a name with a value for use as a named path. toString, getName, hashCode and compareTo use
 * only the name, while equals also compares the value. getFilePath wraps the name in a Stream and
 * converts that stream's location into a directory path through AssetRepository.
 */
package app;

import com.ixledex.io.Stream;

import java.util.Objects;

public final class NamedValue<T> implements NamedPath, Comparable {
    public final String name;
    public final T value;

    @Override
    public final String toString() {
        return this.name;
    }

    @Override
    public final String getName() {
        return this.toString();
    }

    @Override
    public final String getFilePath() {
        String outputPath = new Stream(this.getName()).getLocation();
        return AssetRepository.toDirectoryPath(outputPath);
    }

    private int compareByName(NamedValue<T> other) {
        return this.name.compareTo(other.name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            NamedValue<?> other = (NamedValue)o;
            // Two pairs with equal names but different values are unequal, yet they share a hash
            // code and compareTo returns 0 for them.
            return !Objects.equals(this.name, other.name) ? false : Objects.equals(this.value, other.value);
        } else {
            return false;
        }
    }

    @Override
    public final int compareTo(Object o) {
        // The unchecked cast throws ClassCastException if the argument is not a NamedValue.
        NamedValue<T> namePair = (NamedValue<T>)o;
        return this.name.compareTo(namePair.name);
    }

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
