package de.melrobex.STPad;

/**
 * Class used to exchange a byte array.
 * 
 */
final class DataHolder {
	
	private byte[] data;
	
	/**
	 * Constructs a data holder instance.
	 *  
	 * @param size not used
	 */
	DataHolder(int size){
		
	}
	
	/**
	 * Returns the byte array.
	 * @return the array
	 */
	final byte[] getData() {
		return data;
	}

	/**
	 * Sets the byte array.
	 * @param data the new array
	 */
	final void setData(byte[] data) {
		this.data = data;
	}
}
