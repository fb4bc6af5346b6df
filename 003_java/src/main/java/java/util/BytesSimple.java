/*
 * A Bytes view covering a whole byte array from index 0. Its fixed-width reads pass straight to
 * the static Bytes readers on the backing array.
 */
package java.util;

public class BytesSimple extends Bytes {

    public BytesSimple(byte[] b) {
        // Defaults the clone flag to true.
        this(b, true);
    }
    
    public BytesSimple(byte[] b, boolean clone) {
        super(b, clone);
    }
    
    @Override
    public final int arrayBegin() {
        return 0;
    }
    
    @Override
    public final int length() {
        return bytes.length;
    }
    
    @Override
    public final int arrayEnd1() {
        return bytes.length;
    }
    
    @Override
    public byte[] getArray() {
        // An empty array always returns the shared EMPTY_BYTES. Otherwise the array is copied when
        // needClone is set and handed out directly when it is not.
        return bytes.length <= 0 ? Arrays.EMPTY_BYTES
            : needClone ? bytes.clone()
                        : bytes
        ;
    }
    
    @Override
    public final byte readS1(int i) {
        return Bytes.readS1(bytes, i);
    }
    
    @Override
    public final int readU1(int i) {
        // Masking with 0xFF turns a signed byte such as -1 into 255.
        return Bytes.readS1(bytes, i) & 0xFF;
    }
    
    @Override
    public final short readS2(int i) {
        return Bytes.readS2(bytes, i);
    }
    
    @Override
    public final int readU2(int i) {
        return Bytes.readU2(bytes, i);
    }
    
    @Override
    public final int readS4(int i) {
        return Bytes.readS4(bytes, i);
    }
    
    @Override
    public final int readU4(int i) {
        return Bytes.readU4(bytes, i);
    }
    
    @Override
    public final long readS8(int i) {
        return Bytes.readS8(bytes, i);
    }
    
}
