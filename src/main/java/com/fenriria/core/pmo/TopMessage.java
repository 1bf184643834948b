/*
 * Base class for fixed-layout messages whose fields carry PathwayMessageField or
 * PathwayEmbeddedMessage. The constructor scans the concrete class's declared fields and builds a
 * format string such as {id}{name}, from which it makes a PMOFactory. Nearly every operation
 * delegates to a factory: parsing bytes into fields, serializing to bytes, sizes, field lookups,
 * keys and printing. Dynamic field sizes sit in a list that is handed out in rotation. init runs
 * inside the superclass constructor, before subclass field initializers, so it must rely only on
 * field declarations, not values.
 */
package com.fenriria.core.pmo;

import com.fenriria.sdk.exception.DecoderNeedDataException;
import com.fenriria.sdk.exception.PathwayMessageFieldException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 전문 구성 POJO
 */
public abstract class TopMessage implements Serializable {

	/**
	 * Must be set before either acceptable method is called, because they iterate it without a
	 * null check.
	 */
	public String[] acceptableMsg; // system message no
	
	String format;
		
	/**
	 * Scratch builder for the format string; init appends to it.
	 */
	StringBuffer buffer = new StringBuffer();

	/**
	 * Queue of dynamic field sizes, filled by setDynamicFieldSize and handed out by
	 * getNextDynamicFieldSize.
	 */
	List<Integer> dynaFieldSizeList = new ArrayList<Integer>();
	
	PMOFactory<TopMessage> factory;

	public TopMessage() {
		init();
	}
	
	public void init() {
	
		// getDeclaredFields covers only the concrete class, not inherited fields, and its order is
		// not guaranteed by the JVM. For annotated fields id and name the format becomes
		// "{id}{name}".
		Field[] fields = this.getClass().getDeclaredFields();

		for (int k = 0; k < fields.length; k++) {

			if ((fields[k].getAnnotation(PathwayMessageField.class) != null)
					|| (fields[k].getAnnotation(PathwayEmbeddedMessage.class) != null)) {
				buffer.append("{");
				buffer.append(fields[k].getName());
				buffer.append("}");
			}
		}		
		format = buffer.toString();
		factory = new PMOFactory<TopMessage>(format);
	}
	
	public String[] getAcceptableMsg() {
		return acceptableMsg;
	}

	public void setAcceptableMsg(String[] acceptableMsg) {
		this.acceptableMsg = acceptableMsg;
	}

	/**
	 * Exact, case-sensitive match of the given number against acceptableMsg.
	 */
	public boolean acceptable(String msgNo) {
		for (String msg : acceptableMsg)
			if (msgNo.equals(msg))
				return true;
		return false;
	}

	public ArrayList<String> getAllMember() {
		return factory.getAllMember(this);
	}

	public TopMessage getEmbbededMessage(String member) {
		return factory.getEmbbededMessage(this, member);
	}

	public boolean isEmbbededMember(String member) {
		return factory.isEmbbededMember(this, member);
	}

	/**
	 * Appends rather than replaces, so sizes from earlier calls stay ahead of these in the
	 * rotation.
	 */
	public void setDynamicFieldSize(int[] dynaSize) {	
		for (int index = 0; index < dynaSize.length; index++) {
			dynaFieldSizeList.add(dynaSize[index]);
		}
	}

	/**
	 * Returns the head, then moves it to the back. For [3,5,7] this returns 3 and leaves
	 * [5,7,3], so the next call returns 5. An empty list throws IndexOutOfBoundsException.
	 */
	public int getNextDynamicFieldSize() {
		int ret = dynaFieldSizeList.get(0);
		Collections.rotate(dynaFieldSizeList, -1);
		return ret;
	}
	
	public int getMessageSize() {
		// A fresh factory is built from the same format; any exception is printed and -1 returned.
		PMOFactory bf = new PMOFactory<TopMessage>(format);
		
		int ret = -1;
		try {			
		    ret = bf.getMessageSize(this);
		} catch (Exception e) {e.printStackTrace();}		
		return ret;
	}
	
	public int getByteBufferPosition(String fieldName) throws Exception {		
		// Unlike getMessageSize, exceptions here propagate to the caller.
		PMOFactory bf = new PMOFactory<TopMessage>(format);
		return bf.getByteBufferPosition(this, fieldName);		
	}
	
	public void setByteBuffer(ByteBuffer bb , int[] dynaSize) throws Exception {
	
		// Sizes are queued first, then bb is mapped into this message's fields.
		setDynamicFieldSize(dynaSize);
		
		PMOFactory bf = new PMOFactory<TopMessage>(format);
		bf.pmoFieldMapping(this, bb);
		
	}
	public void setByteBuffer(ByteBuffer bb) throws Exception {
		
		// Leaves the dynamic size queue as it already is.
		PMOFactory bf = new PMOFactory<TopMessage>(format);
		bf.pmoFieldMapping(this, bb);
		
	}

	public ByteBuffer getByteBuffer() throws Exception {

		byte[] ret = toMessage();
		// Allocates exactly the message length; flip then sets position 0 and limit to that
		// length, so 10 bytes give a buffer ready to read 10 bytes.
		ByteBuffer bb = ByteBuffer.allocate(ret.length).put(ret);
		bb.flip();
		return bb;
	}

	
	public void createPMO(byte[] ba) throws PathwayMessageFieldException, DecoderNeedDataException {
		// wrap shares the caller's array rather than copying it.
		ByteBuffer bb = ByteBuffer.wrap(ba);				
		createPMO(bb);		
	}
	
	public void createPMO(ByteBuffer bb) throws PathwayMessageFieldException, DecoderNeedDataException {
		factory.create(this, bb);
	}

	public byte[] toMessage() throws Exception {
		// Uses the instance factory, while getMessageSize and setByteBuffer build new ones from
		// the same format.
		return factory.convertToPlainMessage(this);
	}

	public IoBuffer toIoBuffer() throws Exception {
		
		byte[] msg = toMessage();		
		// Sized to the exact message length, then flipped so it reads from position 0.
		IoBuffer wb = IoBuffer.allocate(msg.length);
		wb.put(msg);		
		return wb.flip();
	}
	
	
	public String getFieldComment(String member) throws NoSuchFieldException, SecurityException {
		return factory.getFieldComment(this, member);
	}
	
	
	public String getFormatString() {
		return factory.getFormatString(this);
	}
	
	public void prettyPrint() throws Exception {
		factory.prettyPrint(this);
	}
	
	/**
	 * ByteBufer map에 member별 위치를 셋팅한다. 
	 */	
	public boolean getByteBufferPositionEmbedded(String findMember, PMOFactory.ResultSet resultSet) {
		
		// The factory fills resultSet and supplies the boolean result.
		return factory.getByteBufferPositionEmbedded(this,findMember,resultSet);
		
	}
	
	/**
	 * 전문의 맴버별 값을 출력한다. 
	 */
	public int prettyPrintEmbedded(StringBuffer ret) throws Exception {
		
		return factory.prettyPrintEmbedded(this,ret);
		
	}
	
	
	/**
	 * 전문의 맴버별 값을 출력한다. 
	 */
	public int prettyPrintEmbedded() throws Exception {
		
		return factory.prettyPrintEmbedded(this);
		
	}
	
	
	/**
	 * 버퍼스위칭을 위한 전문의 유니크 키값을 반환 ( 멤버변수 어노테이션 "keyField=true" 면 가능함 )
	 */
	public String getUniqueKey() throws PathwayMessageFormatException, IllegalArgumentException, IllegalAccessException {
		
		// Keys of embedded messages come first, in declared-field order, followed by this
		// message's own key from the factory; embedded "A1" plus own "B2" gives "A1B2".
		String uniqueKey = "";		
		
		Field[] fields = this.getClass().getDeclaredFields();
		
		for (int k = 0; k < fields.length; k++) {

			PathwayEmbeddedMessage embeddedMessage = fields[k].getAnnotation(PathwayEmbeddedMessage.class);
			if (embeddedMessage != null)
			{
				// Lets private embedded fields be read; without it get throws
				// IllegalAccessException.
				fields[k].setAccessible(true);
				
				uniqueKey += ((TopMessage) fields[k].get(this)).getUniqueKey();
	
			}
		}
		
		uniqueKey += factory.getUniqueKey(this);
		
		return uniqueKey;
	}
	
	public String getFieldDepend(String member) {
		return factory.getFieldDepend(this, member);
	}
	
	
	public String getFieldType(String member) {
		return factory.getPropertyType(this, member);
	}
	
	public Object getFieldValue(String member) {
		return factory.getFieldValue(this, member);
	}

	public int getFieldLength(String member) {
		int ret = -1;
		try {
			// Reflection and format failures are printed and reported as -1.
			ret = factory.getFieldLength(this, member);
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException
				| NoSuchMethodException | InvocationTargetException | PathwayMessageFormatException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 전문 멤버의 행왁적리 된 값을 반환
	 */
	public String getFormattedField(String member) {
		
		try {
			// Failures are printed and reported as null, so callers must handle a null result.
			return factory.getProperty(this, member);
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException
				| PathwayMessageFormatException | NoSuchMethodException | InvocationTargetException | ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getFieldDefaultAndPad(String member) {
		return factory.getFieldDefaultAndPad(this, member);
	}
	
	
	/**
	 * Builds the key here instead of in the factory: embedded messages recurse, and each keyField
	 * value is appended, without setAccessible being called.
	 */
	public String getUniqueKey_OLD() throws IllegalArgumentException, IllegalAccessException {
		String uniqueKey = "";		
		
		Field[] fields = this.getClass().getDeclaredFields();
		
		for (int k = 0; k < fields.length; k++) {

			PathwayEmbeddedMessage embeddedMessage = fields[k].getAnnotation(PathwayEmbeddedMessage.class);
			if (embeddedMessage != null)
			{
				uniqueKey += ((TopMessage) fields[k].get(this)).getUniqueKey_OLD();
			}
			else if ((fields[k].getAnnotation(PathwayMessageField.class) != null) || (fields[k].getAnnotation(PathwayEmbeddedMessage.class) != null)) {
				PathwayMessageField v = fields[k].getAnnotation(PathwayMessageField.class);
				
				if(v.keyField()){
					// Values are appended by string conversion, so an int 7 followed by "AB"
					// yields "7AB".
					uniqueKey += fields[k].get(this);					
				}
			}
		}		
		return uniqueKey;
	}
	
	
	
	
}
