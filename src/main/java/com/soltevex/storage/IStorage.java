/*
 * The contract for a key-value store of Serializable values; each get and getLike takes its result
 * type from the call site, so callers choose the type they expect back.
 */
package com.soltevex.storage;

import java.io.Serializable;
import java.util.List;

/**
 * Key-value store of Serializable objects.
 */
public interface IStorage {

    <Obj extends Serializable> boolean save(String key, Obj value);

    /**
     * @return the stored value, or null when the key is absent.
     */
    <Obj extends Serializable> Obj get(String key);

    <Obj extends Serializable> Obj get(String key, Obj defaultObj);

    /**
     * @return the values whose keys contain part, or null when none does.
     */
    <Obj extends Serializable> List<Obj> getLike(String part);

    boolean delete(String key);
}
