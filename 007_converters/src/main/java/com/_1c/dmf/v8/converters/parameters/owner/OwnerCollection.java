/*
 * Holds a metadata object's owner names as an immutable set. It is built from any iterable, with
 * duplicates removed and first-seen order kept.
 */
package com._1c.dmf.v8.converters.parameters.owner;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Коллекция, хранящая владельцев для объекта метаданных
 */
public class OwnerCollection {
    private Set<String> owners;

    public OwnerCollection(Iterable<String> owners) {
        checkNotNull(owners, "owners must not be null");
        this.owners = ImmutableSet.copyOf(owners);
    }

    public Set<String> getOwners() {
        return owners == null ? ImmutableSet.of() : owners;
    }
}
