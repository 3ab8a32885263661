/*
 * Four-method contract, every argument and result typed Object, that both stream constructors
 * accept as their storage argument.
 */
package solnoza.file_buffer.core;

public interface BufferSegment {

    Object free_storage(Object buf);

    Object write_bytes(Object buf, Object bytes, Object off, Object len);

    Object read_bytes(Object buf, Object bytes, Object off, Object len);
    
    Object max_size();
}
