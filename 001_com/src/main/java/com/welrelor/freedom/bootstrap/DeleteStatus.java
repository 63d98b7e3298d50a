package com.welrelor.freedom.bootstrap;

/**
 * This class will accumulate the space freed up by deleting something in the
 * storage tree.
 */
class DeleteStatus {
    boolean success;
    /**
     * success starts true and bytesFreed starts at 0; deleteTree updates them.
     */
    long bytesFreed = 0;

    /**
     * Neither the marker nor the store is stored.
     */
    DeleteStatus(FileStore store, StorageCallback marker) {
        this(store);
    }

    private DeleteStatus(FileStore store) {
        success = true;
    }
}
