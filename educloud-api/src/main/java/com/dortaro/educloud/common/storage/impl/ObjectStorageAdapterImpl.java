/*
 * Implements the binary storage operations with fixed results only. Nothing is created, found or
 * deleted, open and lastModified return null, and length returns zero.
 */
package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.BinaryStream;
import com.dortaro.educloud.common.storage.BinaryStorageAdapter;

public class ObjectStorageAdapterImpl implements BinaryStorageAdapter {

    @Override
    public boolean create(String binaryStreamName) throws Exception {
        return false;
    }

    @Override
    public BinaryStream open(String binaryStreamName) throws Exception {
        // Callers must handle null here, since this adapter never returns a stream.
        return null;
    }

    @Override
    public boolean exists(String binaryStreamName) {
        return false;
    }

    @Override
    public boolean delete(String binaryStreamName) throws Exception {
        return false;
    }

    @Override
    public String lastModified(String binaryStreamName) {
        return null;
    }

    @Override
    public long length(String binaryStreamName) {
        return 0;
    }

}
