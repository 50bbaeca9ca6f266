/*
 * Mutable record of a chunk's metadata and raw payload bytes, extending ChunkBase; the fields are
 * public, and the setters store values without any checks.
 */
package unnamed;

public class ChunkInfo extends ChunkBase {
    public int count;
    public long size;
    public int type;
    public int flags;
    /**
     * Starts at -1 rather than 0, so getTimestamp returns -1 until setTimestamp is called.
     */
    public long timestamp =-1;
    public long length;
    public int capacity;
    public long offset;
    public long duration;

    /**
     * setPayload keeps the caller's array reference, so later changes to that array show through
     * here.
     */
    public byte[] payload;



    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }


    public void setType(final int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setOffset(final long offset) {
        this.offset = offset;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public void setLength(final long length) {
        this.length = length;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setCapacity(final int capacity) {
        this.capacity = capacity;
    }
}
