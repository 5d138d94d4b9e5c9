/*
 * Keeps a sorted singly linked list of integer ranges, where each tile has an inclusive start and
 * end and a link to the next tile. getTile returns the first tile whose end reaches a position, or
 * inserts a one-point tile at the right place. add grows a tile's end, and extendEnd absorbs any
 * following tiles the growth reaches, so tiles reached from the head stay ordered and separate.
 */
package de.melrobex.STPad.api.util;

public class TiledRange
{
    private final int start;
    private int end;
    private TiledRange nextTile;

    public TiledRange(final int start, final int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return this.start;
    }

    public int getEnd()
    {
        return this.end;
    }

    /**
     * Merges when the new end reaches the next tile's start. For tiles [0,5] and [8,10],
     * extendEnd(9) sets end to 10 and unlinks [8,10]. A larger end first extends that next tile,
     * so merges cascade down the list.
     */
    private void extendEnd(final int end)
    {
        if (this.nextTile == null || end < this.nextTile.start)
        {
            this.end = end;
        }
        else
        {
            if (end > this.nextTile.end)
            {
                this.nextTile.extendEnd(end);
            }
            this.end = this.nextTile.end;
            this.nextTile = this.nextTile.nextTile;
        }
    }

    /**
     *
     * @param position
     * @return the tile
     */
    public TiledRange getTile(final int position)
    {
        // Returns this even for a position before start, so the result is the first tile ending at
        // or after the position.
        if (this.end >= position)
        {
            return this;
        }
        else if (this.nextTile == null)
        {
            final TiledRange range = new TiledRange(position, position);
            this.nextTile = range;
            return range;
        }
        else if (this.nextTile.start > position)
        {
            final TiledRange range = new TiledRange(position, position);
            range.nextTile = this.nextTile;
            this.nextTile = range;
            return range;
        }
        else
        {
            // Alle Fälle ausserhalb des Bereichs abgehandelt, d.h.
            // return this nur dann, wenn start <= position <= end
            return this.nextTile.getTile(position);
        }
    }

    public void add(final int count)
    {
        if (count < 0)
        {
            throw new IllegalArgumentException("negative negative not allowed: " + count);
        }
        else
        {
            extendEnd(this.end + count);
        }
    }

    public int getGapToNextTile()
    {
        // Returns -1 for the last tile. Adjacent tiles such as [0,5] and [6,7] give 1.
        return this.nextTile == null ? -1 : this.nextTile.start - this.end;
    }

    @Override
    public String toString()
    {
        return "TiledRange [start=" + this.start + ", end=" + this.end + ", nextTile=" + this.nextTile + "]";
    }
}
