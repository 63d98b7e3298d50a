/*
 * Static holder for process-wide services: the bootstrap factory, id source, server context, file
 * store, folder tree, share manager and logger. Each one is null until its setter runs. Two
 * helpers size chunks from the memory that MemoryProbe reports as available.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.support.ChunkTooLargeException;
import com.welrelor.freedom.support.MemoryProbe;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.crypto.IdSource;

public class ServiceRegistry {
    private static ServerBootstrap factory;
    private static IdSource digest;
    private static ServerContext context;
    private static FileStore fileService;
    private static FolderTree folderTree;
    private static ShareManager shareRegistry;
    private static LeveledLogger logger;

    /**
     * Takes the clampChunk path only when available memory exceeds both actual and
     * DatumFactory.maxValue and mult is positive. Otherwise the cast applies to actual before the
     * division, so actual 1000 and mult 4 give 250, and mult 0 raises ArithmeticException.
     */
    public static int chunkSize(final int mult, final long actual) {
        final MemoryProbe probe = new MemoryProbe();
        final long max = probe.getAvailableMemory();
        if (max > actual && max > DatumFactory.maxValue && mult > 0) {
            return clampChunk(mult);
        }
        return (int) actual / mult;
    }

    /**
     * Throws ChunkTooLargeException when mult is positive and available memory exceeds
     * DatumFactory.maxValue. Otherwise it returns mult shifted right by three without sign, so 64
     * gives 8 and -8 gives 536870911.
     */
    public static int clampChunk(final int mult) {
        if (mult > 0) {
            final long max = DatumFactory.maxValue;
            final MemoryProbe probe = new MemoryProbe();
            if (max < probe.getAvailableMemory()) {
                throw new ChunkTooLargeException(mult);
            }
        }
        return mult >>> 3;
    }

    public static void setDigest(final IdSource digest) {
        ServiceRegistry.digest = digest;
    }

    public static IdSource getDigest() {
        return ServiceRegistry.digest;
    }

    public static ServerBootstrap getFactory() {
        return ServiceRegistry.factory;
    }

    public static void setFactory(final ServerBootstrap factory) {
        ServiceRegistry.factory = factory;
    }

    public static void setContext(final ServerContext context) {
        ServiceRegistry.context = context;
    }

    public static ServerContext getContext() {
        return ServiceRegistry.context;
    }

    public static void setFileService(final FileStore fileService) {
        ServiceRegistry.fileService = fileService;
    }

    public static FileStore getFileService() {
        return ServiceRegistry.fileService;
    }

    public static FolderTree getFolderTree() {
        return ServiceRegistry.folderTree;
    }

    public static void setFolderTree(final FolderTree folderTree) {
        ServiceRegistry.folderTree = folderTree;
    }

    public static LeveledLogger getLogger() {
        return ServiceRegistry.logger;
    }

    public static void setLogger(final LeveledLogger logger) {
        ServiceRegistry.logger = logger;
    }

    public static ShareManager getShareRegistry() {
        return ServiceRegistry.shareRegistry;
    }

    public static void setShareRegistry(final ShareManager shareRegistry) {
        ServiceRegistry.shareRegistry = shareRegistry;
    }
}
