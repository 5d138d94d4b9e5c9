/*
 * Holds one captured signature point as four mutable int fields with value semantics. equals
 * compares all four fields and hashCode mixes the same four, so equal points hash alike. Changing
 * a field after using the object as a hash key changes its hash.
 */
package de.melrobex.STPad.driver;

/**
 * One captured point of a signature: position, pressure and timestamp.
 */
public final class SigData {
    
	public int positionX;
	public int positionY;
	public int pressure;
	public int timestamp;
		
	public SigData () {}
		
	public SigData (int posX, int posY, int pressure, int timestamp) {
		super();
		this.positionX = posX;
		this.positionY = posY;
		this.pressure = pressure;
		this.timestamp = timestamp;
	}

    /**
     * Copies all four fields; a null argument throws NullPointerException on the first field read.
     */
    public SigData (SigData that) {
        this.positionX = that.positionX;
        this.positionY = that.positionY;
        this.pressure = that.pressure;
        this.timestamp = that.timestamp;
    }

	/**
	 * Folds the fields with multiplier 31 from a seed of 1. For an all-zero point the steps give
	 * 31, 961, 29791 and 923521.
	 */
	@Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pressure;
        result = prime * result + timestamp;
        result = prime * result + positionX;
        result = prime * result + positionY;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SigData other = (SigData) obj;
        if (pressure != other.pressure)
            return false;
        if (timestamp != other.timestamp)
            return false;
        if (positionX != other.positionX)
            return false;
        if (positionY != other.positionY)
            return false;
        return true;
    }

    @Override
    public final String toString() {
        return "SigData [x=" + positionX + ", y=" + positionY + ", p=" + pressure + ", timestamp=" + timestamp + "]";
    }
	
}
