package com.alsaro;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tracks which byte ranges of a stored file are still to be sent to the server.
 */
class RemoteFile {
    /**
     * Half-open span [start, end); an inverted pair collapses to empty, e.g. (10, 4) becomes (10,
     * 10) with length 0.
     */
    public static class ByteRange {
        public final long start;
        public final long end;

        ByteRange(long start, long end) {
            this.start = start;
            this.end = Math.max(start, end);
        }

        public long length() {
            return end - start;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ByteRange))
                return false;

            ByteRange that = (ByteRange)o;
            return this.start == that.start && this.end == that.end;
        }
    }

    final String hashId;
    final ByteRange[] ranges;
    final boolean complete;

    private RemoteFile(String hashId, ByteRange[] ranges, boolean complete) {
        this.hashId = hashId;
        this.ranges = ranges;
        this.complete = complete;
    }

    /**
     * A file built from stored info starts as one full range [0, fileSize) and marked complete.
     */
    public static RemoteFile fromFileInfo(StoredFile file) {
        ByteRange[] ranges = new ByteRange[1];
        ranges[0] = new ByteRange(0, file.fileSize);
        return new RemoteFile(file.hashId, ranges, true);
    }

    /**
     * Returns this unchanged when an existing range already covers the span; otherwise a new
     * instance, since ranges are never mutated in place.
     */
    RemoteFile addRange(long start, long end) {
        // we need to go through the list and
        // - merge any overlapping ranges into the new range
        // - keep every range outside of these bounds as it is
        ArrayList<ByteRange> out = new ArrayList<>();
        for (ByteRange range : this.ranges) {
            // Inclusive test, so touching ranges also merge: [0,10) plus [10,20) yields one
            // [0,20).
            if (range.end >= start && end >= range.start) {
                // this overlaps, so we might need to replace this
                if (range.start > start || end > range.end) {
                    // range is outside the area we're adding, so we must replace it
                    start = Math.min(start, range.start);
                    // Widening here lets later ranges in the list that overlap the grown span be
                    // absorbed too.
                    end = Math.max(end, range.end);
                } else {
                    // range is completely inside, we don't have to do anything
                    return this;
                }
            } else {
                // keep any other ranges that don't match
                out.add(range);
            }
        }

        // add the merged range
        out.add(new ByteRange(start, end));

        // return a new instance with the merged range
        return new RemoteFile(hashId, out.toArray(new ByteRange[0]), this.complete);
    }

    public RemoteFile markComplete() {
        return new RemoteFile(hashId, ranges, true);
    }

    public RemoteFile clearRanges() {
        if (ranges.length == 0 && !complete)
            return this;
        return new RemoteFile(hashId, new ByteRange[0], false);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteFile))
            return false;
        RemoteFile that = (RemoteFile)o;
        // Range order matters for equality, so the same ranges listed in a different order compare
        // unequal.
        return this.hashId.equals(that.hashId) && Arrays.equals(this.ranges, that.ranges) && this.complete == that.complete;
    }

    /**
     * Replaces all ranges with the given ones and clears the complete flag; each entry becomes
     * [start, start + size).
     */
    public RemoteFile replaceRanges(RemoteFileStatus.Range[] ranges) {
        RemoteFile out = clearRanges();
        for (RemoteFileStatus.Range range : ranges) {
            out = out.addRange(range.start, range.start + range.size);
        }
        return out;
    }

    /**
     * Strict test, so a range that only touches the removed span is kept whole; cutting [0,20) by
     * [5,10) leaves [0,5) and [10,20).
     */
    RemoteFile removeRange(long start, long end) {
        // we need to go through the list and
        // - cut the overlapping part out of any range that overlaps these bounds
        // - keep every range outside of these bounds as it is
        ArrayList<ByteRange> out = new ArrayList<>();
        boolean didChange = false;
        for (ByteRange range : this.ranges) {
            if (range.end > start && end > range.start) {
                // this overlaps, remove the overlapping part
                didChange = true;

                if (range.start < start) {
                    out.add(new ByteRange(range.start, start));
                }
                if (end < range.end) {
                    out.add(new ByteRange(end, range.end));
                }
            } else {
                out.add(range);
            }
        }

        // return a new instance if anything changed
        if (!didChange)
            return this;
        return new RemoteFile(hashId, out.toArray(new ByteRange[0]), this.complete);
    }

    /**
     * Returns 0 when the stored info can't be found; otherwise fileSize minus the ranges still to
     * send, e.g. 100 with [0,30) and [50,60) gives 60.
     */
    public long getSentBytes() {
        StoredFile info = getFileInfo();
        if (info == null)
            return 0;

        long result = info.fileSize;
        for (ByteRange range : this.ranges) {
            result -= range.length();
        }
        return result;
    }

    public StoredFile getFileInfo() {
        return StoredFile.fromHash(this.hashId);
    }
}
