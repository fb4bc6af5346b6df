/*
 * A Bytes view over part of a byte array. begin and end1 are absolute indexes into that array, so
 * length is end1 - begin.
 */
package java.util;

public class BytesOffset extends Bytes {

    /**
     * The offset to the first byte.
     */
    protected int begin;
    
    /**
     * The offset after the last byte.
     */
    protected int end1;
    
    public BytesOffset(byte[] b, int begin_, int end1_) {
        super(b, true);
        // The range is checked against the whole array before it is stored.
        Math2.checkRange(begin_, end1_, b.length);
        this.begin = begin_;
        this.end1 = end1_;
    }
    
    public BytesOffset(Bytes b, int begin_, int end1_) {
        super(b.bytes, true);
        Math2.checkRange(begin_, end1_, b.length());
        
        // The given range is relative to b's own view. Adding b.arrayBegin() makes it absolute, so
        // begin 2 on a view starting at 10 gives index 12.
        this.begin = b.arrayBegin() + begin_;
        this.end1 = b.arrayBegin() + end1_;
    }
    
    @Override
    public final int arrayBegin() {
        return begin;
    }
    
    @Override
    public final int length() {
        return end1 - begin;
    }
    
    @Override
    public final int arrayEnd1() {
        return end1;
    }
    
}
