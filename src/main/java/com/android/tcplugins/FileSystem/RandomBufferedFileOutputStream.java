package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * OutputStream over a RandomAccessFile, so callers can seek, set the length and read back through
 * the same handle. Writes are not buffered here; each goes straight to the file.
 */
public class RandomBufferedFileOutputStream extends OutputStream {

    /**
     * Creates a new <tt>RandomAccessFile</tt> stream to write to, specified by the <tt>File</tt>
     * argument, if this file does not exist then it will be created. The <tt>File</tt> argument
     * must not be <tt>null</tt>.
     * 
     * @param file
     *            the file to be opened for reading and writing.
     * @throws IOException
     *             if an I/O error occurs reading from or creating the stream.
     * @throws NullPointerException
     *             if {@code file} is {@code null}.
     */
    public RandomBufferedFileOutputStream(File file) throws IOException {
        this(file, false);
    }

    /**
     * Same as above but allow to force synchronous updates.
     * 
     * @param file
     *            the file to be opened for reading and writing.
     * @param sync
     *            if true, sync the file descriptor after every write.
     * @throws IOException
     *             if an I/O error occurs reading from or creating the stream.
     * @throws NullPointerException
     *             if {@code file} is {@code null}.
     */
    public RandomBufferedFileOutputStream(File file, boolean sync) throws IOException {
        file = file.getAbsoluteFile();
        // Mode "rw" creates a missing file but does not truncate an existing one; old bytes past
        // the last write remain unless setLength is called.
        this.file = new RandomAccessFile(file, "rw");
        this.syncOnWrite = sync;
    }

    /**
     * Creates a new <tt>RandomAccessFile</tt> stream to write to, the file is specified by the
     * <tt>String</tt> argument, if this file does not exist then it will be created. The <tt> name
     * </tt> argument must not be <tt>null</tt>.
     * 
     * @param name
     *            the file name to be opened for reading and writing.
     * @throws IOException
     *             if an I/O error occurs reading from or creating the stream.
     * @throws NullPointerException
     *             if {@code name} is {@code null}.
     */
    public RandomBufferedFileOutputStream(String name) throws IOException {
        this(name, false);
    }

    /**
     * Same as above but allow to force synchronous updates.
     * 
     * @param name
     *            the file name to be opened for reading and writing.
     * @param sync
     *            if true, sync the file descriptor after every write.
     * @throws IOException
     *             if an I/O error occurs reading from or creating the stream.
     * @throws NullPointerException
     *             if {@code name} is {@code null}.
     */
    public RandomBufferedFileOutputStream(String name, boolean sync) throws IOException {
        this(new File(name), sync);
    }

    /**
     * Sets the length of this file.
     * 
     * @param newLength
     *            the new length of the file.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public void setLength(long newLength) throws IOException {
        // Shrinking below the current position also moves the position to the new length.
        file.setLength(newLength);
    }

    /**
     * One position is shared by read, write and seek.
     */
    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    /**
     * Closes this random access file stream and releases any system resources associated with the
     * stream.
     * 
     * @throws IOException
     *             if an I/O error occurs while closing this file.
     */
    @Override
    public void close() throws IOException {
        // No sync on close, even with syncOnWrite; each write was already synced then.
        file.close();
    }

    /*
     * Writes go directly to the file; only syncs the file descriptor when syncOnWrite is set.
     * 
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        // Nothing is buffered, so flush only forces data to the device when syncOnWrite is set.
        if (syncOnWrite) file.getFD().sync();
    }

    /**
     * End of file returns -1; an I/O error is thrown.
     */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return file.read(buffer, offset, count);
    }

    /**
     * Returns the length of this file, measured in bytes.
     * 
     * @return the number of bytes in this file.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public long length() throws IOException {
        return file.length();
    }

    /**
     * Seeks to the given position in this file.
     * 
     * @param offset
     *            the position to seek to.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public void seek(long offset) throws IOException {
        file.seek(offset);
    }

    /**
     * Writes the specified byte {@code oneByte} to this file at the current position. Only the low
     * order byte of the integer {@code oneByte} is actually written.
     * 
     * @param oneByte
     *            integer value to be written.
     * @throws IOException
     *             if an I/O error occurs.
     */
    @Override
    public void write(int oneByte) throws IOException {
        file.write(oneByte);
        // Syncing after every write is slow; it is done only when syncOnWrite is set.
        if (syncOnWrite) file.getFD().sync();
    }

    /**
     * Writes the complete contents of the byte array {@code buffer} to this file starting at the
     * current position.
     * 
     * @param buffer
     *            the buffer to be written.
     * @throws IOException
     *             if an I/O error occurs.
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        file.write(buffer);
        if (syncOnWrite) file.getFD().sync();
    }

    /**
     * Writes {@code count} bytes from the byte array {@code buffer} starting at position {@code
     * offset} to this file. The {@code count} bytes are written to this file starting at the current
     * file pointer.
     * 
     * @param buffer
     *            the buffer to be written.
     * @param offset
     *            offset in {@code buffer} to begin writing from.
     * @param count
     *            the number of bytes to write.
     * @throws IOException
     *             if an I/O error occurs.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        file.write(buffer, offset, count);
        if (syncOnWrite) file.getFD().sync();
    }

    protected RandomAccessFile file;

    protected boolean syncOnWrite;
}
