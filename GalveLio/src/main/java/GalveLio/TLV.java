package GalveLio;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TLV {

	// **************************************************************************************************************
	// Logging
	// **************************************************************************************************************

	private LogInterface mLogger = null;

	public void setLogger(LogInterface logger) {
		mLogger = logger;
	}

	public void setLogger() {
	}

	public void log(String text) {
		// Without a logger, messages are silently dropped.
		if (mLogger != null) {
			mLogger.log(text);
		}
	}

	public void debuglog(String text) {
		if (mLogger != null) {
			mLogger.debuglog(text);
		}
	}

	/**
	 * Provides a handle to the current TLV to allow previous type/value pairs to be interrogated
	 */
	public static class TlvHandle {
		/**
		 * Opaque member which represents the current TLV handle
		 */
		public int mTlvHandle=0;
	}

	/**
	 * Allows basic TLV attributes to be Added or Got
	 */
	public static class BasicTLV {
		/**
		 * Type field
		 */
		public short mType;
		/**
		 * Value field
		 */
		public short mValue;

		/**
		 * Constructs a BasicTLV
		 * 
		 * @param type
		 *            Type field
		 * @param value
		 *            Value field
		 */
		public BasicTLV(short type, short value) {
			mType = type;
			mValue = value;
		}

		public BasicTLV(){
			mType = 0;
			mValue = 0;
		}
	}

	/**
	 * Allows NonBasic TLV attributes to be Added or Got
	 */
	public static class NonBasicTLV {
		/**
		 * Type field
		 */
		public short mType;
		/**
		 * byte[] containing value field
		 */
		public byte[] mValueBytes;

		/**
		 * Constructs a NonBasicTLV
		 * 
		 * @param type
		 *            Type field
		 * @param valueBytes
		 *            bytes containing value info
		 */
		public NonBasicTLV(short type, byte[] valueBytes) {
			mType = type;
			// The array is copied, so later changes by the caller don't reach this object; a null
			// valueBytes throws NullPointerException here.
			mValueBytes = new byte[valueBytes.length];
			System.arraycopy(valueBytes, 0, mValueBytes, 0, valueBytes.length);
		}

		public NonBasicTLV() {
			mType = 0;
			// Meant as an output for GetAttribute. Passing it to AddAttribute while the value is
			// still null fails when its length is read.
			mValueBytes = null;
		}
	}

	/**
	 * Represents a single TLV element of the stream.
	 */
	private class SingleTLV {

		private boolean mIsBasicTlv = true;
		private short mType        = 0;
		private short mBasicValue  = 0;
		private byte[] mValueBytes = null;

		private static final short TLV_ATTRIBUTE_FORMAT_BIT = ((short) 0x8000);

		public String toString() {
			String strTlv = null;
			if (mIsBasicTlv) {
				strTlv = new StringBuffer().append("Type[").append(this.mType).append("] Value[").append(this.mBasicValue).append("]")
						.toString();
			} else {
				strTlv = new StringBuffer().append("Type[").append(this.mType).append("] Length[").append(this.mValueBytes.length).append(
						"Value[").append(new String(this.mValueBytes)).append("]").toString();
			}
			return strTlv;
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Allows the SingleTLV to interrogated to find out the TLV type
		 * </p>
		 * 
		 * 
		 * @return True if it has a basic value.
		 */
		public boolean IsBasicValue() {

			return this.mIsBasicTlv;

		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Sets the BasicTLV type/value pair to this tlv;.
		 * </p>
		 * 
		 * @param tlv
		 *            - BasicTLV value which stores the tlv type/value pair to allow
		 *            the SingleTLV simulate a basic TLV
		 * @throws IllegalArgumentException
		 *             If the passed in tlv is null or its type has the format bit set
		 */
		public void SetAttribute(BasicTLV tlv) throws IllegalArgumentException {
			if (null == tlv) {
				throw new IllegalArgumentException("BasicTLV must not be null");
			}
			// The top bit of the type is reserved to mark basic elements on the wire. A type
			// carrying it could not be told apart from a basic header when read back.
			if (TLV_ATTRIBUTE_FORMAT_BIT == (tlv.mType & TLV_ATTRIBUTE_FORMAT_BIT)) {
				throw new IllegalArgumentException("TLV format bit set");
			}
			// Resetting first ensures no value bytes from an earlier non-basic use linger, since
			// GetSize and GetBuffer switch on mIsBasicTlv.
			this.Clear();
			this.mIsBasicTlv = true;
			this.mType = tlv.mType;
			this.mBasicValue = tlv.mValue;
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Sets the non basic TLV type/value pair to this tlv;.
		 * </p>
		 * 
		 * @param ntlv
		 *            - NonBasicTLV value which stores the tlv type/value pair to
		 *            allow the SingleTLV simulate a non basic TLV
		 * @throws IllegalArgumentException
		 *             If the passed in tlv is null or its type has the format bit set
		 */
		public void SetAttribute(NonBasicTLV ntlv) throws IllegalArgumentException {
			if (null == ntlv) {
				throw new IllegalArgumentException("NonBasicTLV must not be null");
			}
			// Same reservation as for basic types; a non-basic element is recognised on the wire
			// by that bit being clear.
			if (TLV_ATTRIBUTE_FORMAT_BIT == (ntlv.mType & TLV_ATTRIBUTE_FORMAT_BIT)) {
				throw new IllegalArgumentException("TLV format bit set");
			}
			this.Clear();
			this.mIsBasicTlv = false;
			this.mType = ntlv.mType;
			this.mValueBytes = new byte[ntlv.mValueBytes.length];
			System.arraycopy(ntlv.mValueBytes, 0, this.mValueBytes, 0, ntlv.mValueBytes.length);
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Gets the basic TLV type/value pair from the tlv;.
		 * </p>
		 * 
		 * @param tlv
		 *            - BasicTLV value which returns the tlv type/value pair
		 * @throws IllegalArgumentException
		 *             If the passed in type is not a basic value
		 */
		public void GetAttribute(BasicTLV tlv) throws IllegalArgumentException {
			if (null == tlv) {
				throw new IllegalArgumentException("BasicTLV can not be null");
			}
			if (!this.mIsBasicTlv){
				throw new IllegalArgumentException("Not a basic TLV field");
			}
			tlv.mType = this.mType;
			tlv.mValue = this.mBasicValue;
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Gets the non basic TLV type/value pair from the tlv;.
		 * </p>
		 * 
		 * @param ntlv
		 *            - NonBasicTLV value which returns returns the tlv type/value
		 *            pair
		 * @throws IllegalArgumentException
		 *             If the passed in type is a basic value
		 */
		public void GetAttribute(NonBasicTLV ntlv) throws IllegalArgumentException {
			if (null == ntlv) {
				throw new IllegalArgumentException("NonBasicTLV can not be null");
			}
			if (this.mIsBasicTlv){
				throw new IllegalArgumentException("A basic TLV field");
			}
			ntlv.mType = this.mType;
			ntlv.mValueBytes = new byte[this.mValueBytes.length];
			System.arraycopy(this.mValueBytes, 0, ntlv.mValueBytes, 0, this.mValueBytes.length);
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Retreieves the byte[] buffer representing the TLV stream behind the
		 * SingleTLV
		 * </p>
		 * 
		 * @return byte[] buffer representing the TLV stream
		 */
		public byte[] GetBuffer() {
			byte[] buffer = new byte[this.GetSize()];
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			if (this.mIsBasicTlv) {
				// Marks this element as basic; SetBuffer relies on this bit to choose the 4-byte
				// layout.
				byteBuffer.putShort((short) (this.mType | TLV_ATTRIBUTE_FORMAT_BIT));
				byteBuffer.putShort(this.mBasicValue);
			}else{
				byteBuffer.putShort(this.mType);
				byteBuffer.putShort((short)this.mValueBytes.length);
				byteBuffer.put(this.mValueBytes);
			}
			return buffer;
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Sets a byte[] buffer representing the TLV stream behind the SingleTLV
		 * </p>
		 * 
		 * @param buffer
		 *            byte[] buffer representing the TLV stream
		 * @throws IllegalArgumentException
		 *             if passed in byte[] is null or not a valid TLV stream
		 */
		public void SetBuffer(byte[] buffer) throws IllegalArgumentException {
			if (null == buffer) {
				throw new IllegalArgumentException("byte[] must not be null");
			}
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			try {
				short fieldHeader = byteBuffer.getShort();
				// The top bit of the first short picks the layout. Set means a 4-byte basic
				// element; clear means type, length and value bytes. Both shorts are big-endian,
				// the ByteBuffer default order.
				this.mIsBasicTlv = (TLV_ATTRIBUTE_FORMAT_BIT == (fieldHeader & TLV_ATTRIBUTE_FORMAT_BIT)) ? true : false;
				if (this.mIsBasicTlv) {
					// Strips the format bit so the stored type matches what the caller added; a
					// header of 0x8005 yields type 5.
					this.mType = (short) (fieldHeader & ~TLV_ATTRIBUTE_FORMAT_BIT);
					this.mBasicValue = byteBuffer.getShort();
				}else{
					this.mType = fieldHeader;
					short valueLength = byteBuffer.getShort();
					// Lengths with the top bit set read as negative, so a value field holds at
					// most 32767 bytes.
					if (valueLength < 0) {
						throw new IllegalArgumentException("byte[] does not contains a valid TLV stream");						
					}
					this.mValueBytes = new byte[valueLength];
					// If fewer bytes remain than the length claims, this throws
					// BufferUnderflowException, which is turned into IllegalArgumentException
					// below.
					byteBuffer.get(this.mValueBytes);
				}
			} catch (BufferUnderflowException e) {
				throw new IllegalArgumentException("byte[] does not contains a valid TLV stream");
			}
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Retreieves the type of the SingleTLV
		 * </p>
		 * 
		 * @return type of the SingleTLV
		 */
		public short GetType() {
			return this.mType;
		}

		/*****************************************************************************
		 * @docRoot user
		 * 
		 * <p>
		 * Resets the attributes so that SingleTLV can be used to hold another
		 * TLV/BasicTLV value
		 * </p>
		 */
		private void Clear() {
			this.mIsBasicTlv = true;
			this.mType = 0;
			this.mBasicValue = 0;
			this.mValueBytes = null;
		}

		/*****************************************************************************
		 * @docRoot user <p>Returns the byte size of the tlv</p>
		 * @return int size of the tlv
		 ****************************************************************************/
		private int GetSize(){
			//either 4 bytes for basic tlv or length + 4 bytes for non basic tlv
			return (this.mIsBasicTlv) ? 4 : 4 + mValueBytes.length;				
		}
	}

	/** All added attributes and SingleTLV's are stored in this List*/
	private List mTlvList = new LinkedList();

	/**
	 * Byte size of the basic value returned by GetInfoByType.
	 */
	private final static int TLV_BASIC_SIZE = 2;	

	public String toString(){
		String strTlvList = "TLV [\n";
		for (int itTlv = 0; itTlv < this.mTlvList.size(); itTlv++){
			SingleTLV singleTlv = (SingleTLV)this.mTlvList.get(itTlv);
			strTlvList = new StringBuffer().append(strTlvList).append("\t").append(singleTlv).toString();
		}
		strTlvList = new StringBuffer().append(strTlvList).append("]").toString();

		return strTlvList;
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Retreieves the current TLV to check if the value is basic.
	 * </p>
	 * 
	 * @param handle
	 *            - handle used to indicate the current TLV
	 * @throws IndexOutOfBoundsException
	 *             if passed TlvHandle does not exist.
	 */
	 public boolean IsBasicValue(TlvHandle handle)
			throws IndexOutOfBoundsException {
		SingleTLV singleTlv = null;
		// The handle is a plain index, not tied to this list. After SetTlv or on an empty list it
		// may point past the end, which makes get throw IndexOutOfBoundsException.
		singleTlv = (SingleTLV) this.mTlvList.get(handle.mTlvHandle);
		return singleTlv.IsBasicValue();
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Retreieves the current TLV to BasicTLV.
	 * </p>
	 * 
	 * @param handle
	 *            - handle used to indicate the current TLV
	 * @param tlv
	 *            - used to set the Type and Value field of the currently selcted
	 *            TLV
	 * @throws IndexOutOfBoundsException
	 *             if passed TlvHandle does not exist.
	 * @throws IllegalArgumentException
	 *             if passed in type is not a basic tlv
	 */
	 public void GetAttribute(TlvHandle handle, BasicTLV tlv)
			throws IndexOutOfBoundsException, IllegalArgumentException {
		SingleTLV singleTlv = null;
		singleTlv = (SingleTLV) this.mTlvList.get(handle.mTlvHandle);
		singleTlv.GetAttribute(tlv);
	}

	/*****************************************************************************
	 * @docRoot user <p>Returns the NonBasic TLV at the current TlvHandle</p>
	 * 
	 * @param handle
	 * @param ntlv
	 * @throws IndexOutOfBoundsException if the passed TLV does not exist 
	 * @throws IllegalArgumentException if the passed TLV is a basic field
	 ****************************************************************************/
	public void GetAttribute(TlvHandle handle, NonBasicTLV ntlv)
			throws IndexOutOfBoundsException, IllegalArgumentException{
		SingleTLV singleTlv = null;
		singleTlv = (SingleTLV) this.mTlvList.get(handle.mTlvHandle);
		singleTlv.GetAttribute(ntlv);
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Adds a basic tlv as the next tlv in the data stream.
	 * </p>
	 * 
	 * @param tlv
	 *            - the Type and Value field of the tlv to add
	 * @throws IllegalArgumentException
	 *             if passed in tlv is null or its type has the format bit set
	 */
	 public void AddAttribute(BasicTLV tlv)
			throws IllegalArgumentException {
		if (null == tlv){
			throw new IllegalArgumentException("BasicTLV must not be null");
		}

		SingleTLV singleTlv = new SingleTLV();
		singleTlv.SetAttribute(tlv);
		// Elements are written to the stream in the order they were added.
		this.mTlvList.add(singleTlv);
	}

	/*****************************************************************************
	 * @docRoot user 
	 *<p>Adds a non basic tlv as the next tlv in the data stream</p>
	 * @param tlv
	 * @throws IllegalArgumentException
	 ****************************************************************************/
	public void AddAttribute(NonBasicTLV tlv)
	throws IllegalArgumentException {
		if (null == tlv){
			throw new IllegalArgumentException("NonBasicTLV must not be null");
		}

		SingleTLV singleTlv = new SingleTLV();
		singleTlv.SetAttribute(tlv);
		this.mTlvList.add(singleTlv);
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Retreieves the attribute after the attribute specified by the passed in
	 * TlvHandle.
	 * </p>
	 * 
	 * @param handle
	 *            - handle used to indicate the current TLV
	 * @throws IndexOutOfBoundsException
	 *             if there is not a further TLV after the current TLV
	 */
	 public void NextTlv(TlvHandle handle)
			throws IndexOutOfBoundsException {
		// The handle is an index into the element list starting at 0. It is only advanced when
		// another element exists; otherwise it stays unchanged and the exception is thrown.
		if (this.mTlvList.size() > (handle.mTlvHandle + 1)) {
			handle.mTlvHandle++;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Tests if there is another TLV following the TLV specified by the passed in
	 * TlvHandle.
	 * </p>
	 * 
	 * @param handle
	 *            - handle used to indicate the current TLV
	 */
	 public boolean HasNextTlv(TlvHandle handle) {
		if (this.mTlvList.size() > (handle.mTlvHandle + 1)) {
			return true;
		} else {
			return false;
		}
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Retreieves the current TLV stream.
	 * </p>
	 * 
	 * @return byte[] representing the tlv stream, if not tlv stream exists
	 *         returns null.
	 */
	 public byte[] GetTlv() {

		byte[] tlv = null;
		byte[] singleTlvBuffer = null;
		int byteCount = 0;

		// The total of all element sizes makes the array exactly fit the elements copied in below.
		// An empty list yields null rather than an empty array.
		int bufferSize = this.GetSize();
		if (0 != bufferSize){
			tlv = new byte[bufferSize];
			
			for (Iterator tlvIter = this.mTlvList.iterator(); tlvIter.hasNext();){
				singleTlvBuffer =((SingleTLV)tlvIter.next()).GetBuffer(); 				
				if (null != singleTlvBuffer)
				{
					System.arraycopy(singleTlvBuffer, 0, tlv, byteCount, singleTlvBuffer.length);
					byteCount += singleTlvBuffer.length;
				}else{
					log("GetTlv singleTlv.GetBuffer return null");
				}
			}
		}
		return tlv;
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Sets the current TLV to the stream specified by the byte[] passed into the
	 * function.
	 * </p>
	 * 
	 * @param tlv
	 *            - the tlv structure to be set
	 * @throws IllegalArgumentException
	 *             if the passed byte[] is null
	 */
	 public void SetTlv(byte[] tlv) throws IllegalArgumentException {
		this.SetTlv(tlv, 0);
	}

	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Sets the current TLV to the stream specified by the byte[] passed into the
	 * function starting from the offset.
	 * </p>
	 * 
	 * @param tlv
	 *            - the tlv structure to be set
	 * @param offset
	 *            - the offset in bytes to start reading
	 * @throws IllegalArgumentException
	 *             if the passed byte[] is null
	 */
	 public void SetTlv(byte[] tlv, long offset)
			throws IllegalArgumentException {
		if (null == tlv) {
			throw new IllegalArgumentException("Must not pass byte[] equal to null");
		}
				
		// The old contents are dropped before parsing starts, so they are gone even if the new
		// stream turns out to be invalid. An offset at or past the end leaves the list empty.
		this.mTlvList.clear();
		ByteBuffer byteBuffer = ByteBuffer.wrap(tlv);

		SingleTLV singleTLV = null;		
		byte[] singleTlvBuffer = null;
		
		// Each pass copies everything from offset to the end, but SetBuffer decodes only the first
		// element of that copy, so offset advances by exactly that element's size. Example: a
		// 4-byte basic element followed by a non-basic one with a 3-byte value gives offsets 0, 4,
		// then 11, which ends the loop. A tail shorter than a full element raises
		// IllegalArgumentException, and the elements decoded before it stay in the list.
		for (;offset < tlv.length; offset += singleTLV.GetSize()) {
			singleTLV = new SingleTLV();
			singleTlvBuffer = new byte[(int) (tlv.length - offset)];
			byteBuffer.position((int) offset);
			byteBuffer.get(singleTlvBuffer, 0, singleTlvBuffer.length);
			singleTLV.SetBuffer(singleTlvBuffer);			
			this.mTlvList.add(singleTLV);
		}
	}
	
	/*****************************************************************************
	 * @docRoot user
	 * 
	 * <p>
	 * Gets the Value field associated with the type specified.
	 * </p>
	 * 
	 * @param type
	 *           Type associated with a type in the tlv stream
	 *           
	 * @return byte[] containing the value information for the current type, if no
	 * type in the tlv stream is found it returns null
	 *            
	 */
	
	 public byte[] GetInfoByType(short type){
		byte[] returnVal = null;
		BasicTLV basicTlv = null;
		NonBasicTLV nonBasicTlv = null;
		SingleTLV singleTlv = null;
		
		
		for (Iterator tlvIter = this.mTlvList.iterator(); tlvIter.hasNext();){
			singleTlv =(SingleTLV)tlvIter.next();
			// Only the first element with this type is returned, in stream order, whether basic or
			// not. Types with the top bit set never match, as stored types always have it clear.
			if (singleTlv.GetType() == type){
				if (singleTlv.IsBasicValue()){
					basicTlv = new BasicTLV();
					singleTlv.GetAttribute(basicTlv);
					// A basic value comes back as two big-endian bytes; value 0x0102 gives {0x01,
					// 0x02}.
					returnVal = new byte[TLV_BASIC_SIZE];
					ByteBuffer buffIt = ByteBuffer.wrap(returnVal);
					buffIt.putShort(basicTlv.mValue);					
				}else{
					nonBasicTlv = new NonBasicTLV();
					singleTlv.GetAttribute(nonBasicTlv);
					// GetAttribute hands out a fresh copy, so the caller may modify the returned
					// array without affecting the stored element.
					returnVal = nonBasicTlv.mValueBytes;
				}
				break;
			}
		}
		
		return returnVal;
	}
	 /*****************************************************************************
	  * @docRoot user
	  * 
	  * <p>Returns the bytes size of the tlv</p>
	  * @return int size of the tlv
	  ****************************************************************************/
	 private int GetSize(){
		int totalSize = 0;

		for (Iterator tlvIter = this.mTlvList.iterator(); tlvIter.hasNext();){
			// Per element: 4 bytes for basic, 4 plus the value length otherwise; an element with a
			// 3-byte value adds 7.
			totalSize +=((SingleTLV)tlvIter.next()).GetSize();
		}
		return totalSize;
	}
}
