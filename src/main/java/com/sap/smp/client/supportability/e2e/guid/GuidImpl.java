package com.sap.smp.client.supportability.e2e.guid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Impl of IGuid.
 */
class GuidImpl implements IGuid {
	
	UUID myID;
	
	/**
	 * Constructor
	 * @param id string representation of the guid , 8-4-4-4-12  
	 * example: A80DECCC-4F59-4A77-BE65-B6B1C8304AF9
	 */
	public GuidImpl(String id)
	{
		
		myID = UUID.fromString(id);
	}
	/**
	 * Change byte array to Guid.
	 * @param id - byte array id as  long, long (=16 bytes (16*8 bits = 128 bits)) 
	 */
	public GuidImpl(byte[] id)
	{
        ByteBuffer bb = ByteBuffer.wrap(id);
        // ByteBuffer reads big-endian, so bytes 0-7 become the high bits and 8-15 the low bits.
        // Fewer than 16 bytes throws BufferUnderflowException, and extra bytes are ignored.
        long firstLong = bb.getLong();
        long secondLong = bb.getLong();
        myID = new UUID(firstLong, secondLong);
	}
	
	/**
	 * Creates random Uuid.
	 */
	public GuidImpl()
	{
		myID = java.util.UUID.randomUUID();
	}

	@Override
	public byte[] getBytes() {
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(myID.getMostSignificantBits());
		bb.putLong(myID.getLeastSignificantBits());
		return bb.array();
	}
	@Override
	public String getHex() {
		return myID.toString();
	}
	
	@Override
	public String toHexBinary() {		 
		    // UUID.toString is lowercase, so this yields 32 lowercase hex digits.
		    return myID.toString().replaceAll("-", ""); 
	}

	@Override
	public boolean equals(Object obj) {
		
		if (!(obj instanceof GuidImpl)) 
			return false;
		UUID objUUID = ((GuidImpl)obj).getID();
		if ((objUUID.getLeastSignificantBits() == myID.getLeastSignificantBits())
				&&
		  objUUID.getMostSignificantBits() == myID.getMostSignificantBits())
		{
			return true;
		}
		return false;
	}
	  
	@Override
	public int hashCode() {
		assert (false) : "hashCode not designed"; 
		// The constant keeps equal guids hashing equal, as the equals contract requires. With
		// assertions enabled, the assert above throws instead.
		return 42; // whatever is nonzero constant
	}
	private UUID getID()
	{
		return myID;
	}
	
}
