/*
 * Stateless provider of FileRepository: getInstance() returns one shared provider, and every get()
 * call on it builds a separate repository.
 */
package com.brarilia.passwordmanager.data.filemanager;

import javax.inject.Provider;

/**
 * Each get() creates a new FileRepository.
 */
public final class FileRepositoryProvider implements Provider<FileRepository> {
    private static final FileRepositoryProvider INSTANCE = new FileRepositoryProvider();

    @Override public FileRepository get() {
        return new FileRepository();
    }

    public static FileRepositoryProvider getInstance() {
        return INSTANCE;
    }
}
