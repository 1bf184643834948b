/*
 * Decodes and encodes fixed-layout byte messages by walking the member names listed in a format
 * string of {name} tokens, each naming a declared field of the bean. A field's PathwayMessageField
 * annotation supplies its length, padding, fill and whether its length is dynamic, and a field
 * marked PathwayEmbeddedMessage holds a nested TopMessage that is decoded, encoded, printed or
 * measured through that object's own methods. create and pmoFieldMapping fill fields from a
 * buffer, convertToPlainMessage and getUniqueKey build bytes from fields, and the print and
 * position methods walk the same token order. Every walk moves the one shared matcher, so walks on
 * one instance must not interleave.
 */
package com.fenriria.core.pmo;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;
import com.fenriria.sdk.exception.DecoderNeedDataException;
import com.fenriria.sdk.exception.PathwayMessageFieldException;
import com.fenriria.sdk.utils.HexUtils;
import com.fenriria.sdk.utils.NumberUtils;
import com.fenriria.sdk.utils.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;

public class PMOFactory<E>
{
	/**
	 * Shared cursor over the format string; its position is the walk's state, and create relies on
	 * it keeping that position between calls.
	 */
	private Matcher matcher;
	
	/**
	 * Captures the text between braces, shortest match first, so "{id}{len}{body}" yields the
	 * tokens id, len and body in that order.
	 */
	private static final Pattern pattern = Pattern.compile("\\{(.+?)\\}");

	public PMOFactory(String formatString)
	{
		matcher = pattern.matcher(formatString);
	}

	/**
	 * The given matcher is used as it stands; its current position is kept until a walk resets it.
	 */
	public PMOFactory(Matcher matcher)
	{
		this.matcher = matcher;
	}

	/**
	 * Decodes the buffer into the bean one token at a time and may be called again after more data
	 * arrives; DecoderNeedDataException reports how many bytes are still missing, and every other
	 * failure becomes a PathwayMessageFieldException naming the member.
	 */
	public void create(E bean, ByteBuffer bb) throws PathwayMessageFieldException, DecoderNeedDataException
	{
		int length;
		String member = "";

		// matcher 재활용 .. tread safe 필요시 변경
		if (bb.position() == 0)
		{
			// A call whose buffer is not at position 0 does not reset, so the walk goes on from
			// the token after the last one the matcher found.
			matcher.reset();
		}
		
		while (matcher.find())
		{
			member = matcher.group(1);
			try
			{
				// A length of -1 means the field has no PathwayMessageField annotation, or it is
				// an attach field whose size method failed; only then is it tried as an embedded
				// message.
				length = getFieldLength(bean, member);

				// embedded message 처리 루틴 추가
				Field field = bean.getClass().getDeclaredField(member);

				if (length == -1)
				{
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						// The whole nested message must already be in the buffer; a size of 20
						// with 12 bytes remaining reports 8 bytes required.
						if (embbeded.getMessageSize() > bb.remaining())
						{
							throw new DecoderNeedDataException("pmo decoder id " + (embbeded.getMessageSize() - bb.remaining()) + " bytes required for msg");
						}
						// The nested message is given this same buffer, not a copy as in
						// pmoFieldMapping.
						embbeded.setByteBuffer(bb);
						continue;
					}
					// Any other member without a length cannot be read; the catch below reports it.
					throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage("E1003") + bean.getClass() + ": " + member + " Field");

				}

			} catch (DecoderNeedDataException e)
			{
				// Rethrown as is so the catch-all below does not wrap it into a field error.
				throw e;
			} catch (Exception e)
			{
				throw new PathwayMessageFieldException(member + " : " + e.getLocalizedMessage());
			}

			// 나머지 길이가 클 경우
			if (length > bb.remaining())
			{
				// No bytes are consumed on this path, so the buffer position stays at the start of
				// the field; a 10-byte field with 4 bytes remaining reports 6 bytes required.
				throw new DecoderNeedDataException("pmo decoder id " + (length - bb.remaining()) + " bytes required for msg");
			}
			else
			{
				byte[] bytes = new byte[length];
				bb.get(bytes);
				try
				{
					// setProperty turns the raw bytes into the field's declared type.
					setProperty(bean, member, bytes);
				} catch (Exception e)
				{
					throw new PathwayMessageFieldException(member + " : " + e.getLocalizedMessage());
				}

			}

		}

	}

	/**
	 * Decodes the whole buffer in one pass from the first token, with no check of remaining bytes,
	 * so a short buffer makes ByteBuffer.get throw BufferUnderflowException.
	 */
	public void pmoFieldMapping(E bean, ByteBuffer bb) throws Exception
	{
		int length;

		String token = "";

		// matcher 재활용 .. tread safe 필요시 변경
		matcher.reset();

		while (matcher.find())
		{
			token = matcher.group(1);
			length = getFieldLength(bean, token);

			if (length == -1)
			{
				Field field = bean.getClass().getDeclaredField(token);
				PathwayEmbeddedMessage attr = field.getAnnotation(PathwayEmbeddedMessage.class);
				if (attr != null)
				{
					field = bean.getClass().getDeclaredField(token);
					field.setAccessible(true);
					TopMessage topmessage = (TopMessage) field.get(bean);
					// The size comes from the nested object already held in the field, so the
					// field must hold an instance before decoding.
					length = topmessage.getMessageSize();
					byte[] bytes = new byte[length];
					bb.get(bytes);
					// The embedded message gets a copy of exactly its own bytes in a separate
					// buffer, flipped after the put so that it reads from the start.
					ByteBuffer embbedbb = ByteBuffer.allocate(length);
					embbedbb.put(bytes);
					embbedbb.flip();
					topmessage.setByteBuffer(embbedbb);
				}
				else
				{
					// A member with neither annotation is only reported on standard error and
					// consumes no bytes.
					System.err.println(token);
				}
			}
			else
			{
				byte[] bytes = new byte[length];
				bb.get(bytes);
				setProperty(bean, token, bytes);
			}
		}

	}

	/**
	 * Returns the nested message held in the field only when the field carries
	 * PathwayEmbeddedMessage, and null otherwise.
	 */
	private TopMessage getEmbbededMessage(E bean, Field field, String member) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException
	{
		PathwayEmbeddedMessage attr = field.getAnnotation(PathwayEmbeddedMessage.class);
		if (attr != null)
		{
			field = bean.getClass().getDeclaredField(member);
			field.setAccessible(true);
			return (TopMessage) field.get(bean);
		}
		return null;
	}

	/**
	 * Lists the tokens in format order, duplicates included; an empty format string gives an empty
	 * list.
	 */
	protected ArrayList<String> getAllMember(E bean)
	{
		ArrayList<String> allMember = new ArrayList<String>();
		try
		{
			matcher.reset();
			while (matcher.find())
			{
				allMember.add(matcher.group(1));
			}
			return allMember;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return allMember;
	}

	/**
	 * Returns null for a member that has a fixed length, for a missing field, or for a length
	 * lookup that fails, printing the exception in the failing cases.
	 */
	protected TopMessage getEmbbededMessage(E bean, String member)
	{
		try
		{
			int length = getFieldLength(bean, member);

			// embedded message 처리 루틴 추가
			Field field = bean.getClass().getDeclaredField(member);

			if (length == -1)
			{
				return getEmbbededMessage(bean, field, member);
			}

		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException | PathwayMessageFormatException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when the member has no fixed length and its field holds a nested message marked
	 * PathwayEmbeddedMessage.
	 */
	protected boolean isEmbbededMember(E bean, String member)
	{
		try
		{
			int length = getFieldLength(bean, member);

			// embedded message 처리 루틴 추가
			Field field = bean.getClass().getDeclaredField(member);

			if (length == -1)
			{
				TopMessage embbeded = getEmbbededMessage(bean, field, member);
				if (embbeded == null) return false;
				return true;
			}

		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException | PathwayMessageFormatException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a text report with one row per fixed field and a TOTAL row; nested messages append
	 * their own rows and add their lengths to the total. Any exception is printed and the report
	 * built so far is returned.
	 */
	public String getFormatString(E bean)
	{
		StringBuffer ret = new StringBuffer();
		int length;
		String member = "";
		int totallength = 0;
		try
		{
			ret.append("PMO : " + bean.getClass().getName());
			ret.append(System.lineSeparator());
			ret.append("----------------------------------------------------------------------------------------");
			ret.append(System.lineSeparator());

			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);
				length = getFieldLength(bean, member);

				Field field = bean.getClass().getDeclaredField(member);
				if (length == -1)
				{
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						totallength += embbeded.prettyPrintEmbedded(ret);
					}
					// Members with length -1 that are not embedded add no row and no length.
					continue;
				}
				
				byte[] value = getProperty(bean, member, length);
				String dispValue;
				// byte[] fields are shown as hex, and all other types as printable ASCII of their
				// encoded bytes.
				if (field.getType() == byte[].class)
				{
					dispValue = HexUtils.byteToHex(value);
				}
				else
				{
					dispValue = StringUtil.convertAsciiPrintable(value);
				}
				// A 4-byte member id shows as a tab, id padded with dots to 15 characters, a tab,
				// then 0004 : and the value in brackets.
				ret.append(String.format("\t%s\t%04d : [%s]", StringUtils.rightPad(member, 15, '.'), length, dispValue));
				ret.append(System.lineSeparator());
				totallength += length;

			}
			// The bean must be a TopMessage here, and its toMessage output is shown beside the
			// summed length.
			ret.append(String.format("%s\t%04d : [%s]", StringUtils.rightPad("TOTAL", 15, '.'), totallength, StringUtil.convertAsciiPrintable(((TopMessage)bean).toMessage())));
			ret.append(System.lineSeparator());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret.toString();
	}

	/**
	 * Same walk as getFormatString, written to standard output with names padded to 20 characters.
	 */
	public void prettyPrint(E bean)
	{
		int length;
		String member = "";
		int totallength = 0;
		try
		{
			System.out.println("===== " + bean.getClass().getName() + " =====");

			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);
				length = getFieldLength(bean, member);

				Field field = bean.getClass().getDeclaredField(member);
				if (length == -1)
				{
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						totallength += embbeded.prettyPrintEmbedded();
					}
					continue;
				}
				
				byte[] value = getProperty(bean, member, length);
				String dispValue;
				if (field.getType() == byte[].class)
				{
					dispValue = HexUtils.byteToHex(value);
				}
				else
				{
					dispValue = StringUtil.convertAsciiPrintable(value);
				}
				System.out.println(String.format("%s\t%04d : [%s]", StringUtils.rightPad(member, 20, '.'), length, dispValue));
				totallength += length;

			}
			System.out.println(String.format("%s\t%04d : [%s]", StringUtils.rightPad("TOTAL LENGTH", 20, '.'), totallength, StringUtil.convertAsciiPrintable(((TopMessage)bean).toMessage())));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Appends rows marked as embedded to the caller's buffer and returns the summed length,
	 * including deeper nested messages, so the caller can add it to its own total.
	 */
	public int prettyPrintEmbedded(E bean, StringBuffer ret)
	{
		int length;
		String member = "";
		int totallength = 0;
		try
		{
			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);
				length = getFieldLength(bean, member);

				Field field = bean.getClass().getDeclaredField(member);
				if (length == -1)
				{
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						totallength += embbeded.prettyPrintEmbedded(ret);
					}
					continue;
				}
				
				byte[] value = getProperty(bean, member, length);
				String dispValue;
				if (field.getType() == byte[].class)
				{
					dispValue = HexUtils.byteToHex(value);
				}
				else
				{
					dispValue = StringUtil.convertAsciiPrintable(value);
				}
				ret.append(String.format("%s\t%04d : [%s] -> Embedded", StringUtils.rightPad(member, 20, '.'), length, dispValue));
				ret.append(System.lineSeparator());
				totallength += length;

			}
			// On an exception the rows and length gathered so far still reach the caller through
			// the return below.
			return totallength;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return totallength;

	}
	/**
	 * Prints each field as prettyPrint does and returns the summed length, including nested
	 * messages.
	 */
	public int prettyPrintEmbedded(E bean)
	{
		int length;
		String member = "";
		int totallength = 0;
		try
		{
			// Resetting here moves this factory's shared matcher, so any walk on the same instance
			// that is still in progress loses its place.
			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);
				length = getFieldLength(bean, member);

				Field field = bean.getClass().getDeclaredField(member);
				if (length == -1)
				{
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						totallength += embbeded.prettyPrintEmbedded();
					}
					continue;
				}
				
				byte[] value = getProperty(bean, member, length);
				String dispValue;
				if (field.getType() == byte[].class)
				{
					dispValue = HexUtils.byteToHex(value);
				}
				else
				{
					dispValue = StringUtil.convertAsciiPrintable(value);
				}
				System.out.println(String.format("%s\t%04d : [%s]", StringUtils.rightPad(member, 20, '.'), length, dispValue));
				totallength += length;

			}
			return totallength;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return totallength;

	}

	/**
	 * Encodes the bean by appending each member in format order to an auto-expanding buffer; an
	 * embedded member contributes its whole toMessage output.
	 */
	public byte[] convertToPlainMessage(E bean) throws PathwayMessageFormatException
	{
		IoBuffer buf = IoBuffer.allocate(100);
		buf.setAutoExpand(true);

		int length;
		String member = "";
		// E1001 stays the error code unless getProperty fails, which switches it to E1007 before
		// the error is rethrown.
		String ErrorCD = "E1001";
		try
		{
			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);
				length = getFieldLength(bean, member);

				if (length == -1)
				{
					Field field = bean.getClass().getDeclaredField(member);
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						buf.put(embbeded.toMessage());
					}
					continue;
				}

				byte[] value = null;
				try
				{
					value = getProperty(bean, member, length);
				} catch (Exception e)
				{
					ErrorCD = "E1007";
					// Thrown only to reach the outer catch, which builds the reported message from
					// ErrorCD and the member.
					throw new Exception("");
				}
				// The output has exactly length bytes. A 7-byte value for a 5-byte field gives its
				// first 5 bytes.
				byte[] dest = new byte[length];
				System.arraycopy(value, 0, dest, 0, Math.min(value.length, length));
				buf.put(dest);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage(ErrorCD) + bean.getClass() + ": " + member + " Field");
		}
		// The write position equals the number of bytes appended, so the result has exactly the
		// encoded size.
		byte[] ret = new byte[buf.position()];
		buf.flip();
		buf.get(ret);
		return ret;
	}

	/**
	 * Builds a key from the encoded bytes of only the fields marked keyField, in format order;
	 * unannotated and embedded members are skipped, and no key fields give an empty string.
	 */
	public String getUniqueKey(E bean) throws PathwayMessageFormatException
	{
		IoBuffer buf = IoBuffer.allocate(100);
		buf.setAutoExpand(true);

		int length;
		String member = "";
		String ErrorCD = "E1001";
		try
		{
			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);

				Field field = bean.getClass().getDeclaredField(member);

				PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);
				if (attr != null)
				{
					if (attr.keyField() == false) continue;
				}
				else
				{
					continue;
				}

				length = getFieldLength(bean, member);

				byte[] value = null;
				try
				{
					value = getProperty(bean, member, length);
				} catch (Exception e)
				{
					ErrorCD = "E1007";
					throw new Exception("");
				}

				byte[] dest = new byte[length];
				System.arraycopy(value, 0, dest, 0, Math.min(value.length, length));
				buf.put(dest);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage(ErrorCD) + bean.getClass() + ": " + member + " Field");
		}
		byte[] ret = new byte[buf.position()];
		buf.flip();
		buf.get(ret);
		// The bytes become a String in the platform default charset.
		return new String(ret);
	}

	/**
	 * Encodes the one member to its field bytes and returns them as a String in the default
	 * charset.
	 */
	public String getProperty(E bean, String member) throws SecurityException, NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, PathwayMessageFormatException, NoSuchMethodException, InvocationTargetException, ParseException
	{
		return new String(getProperty(bean, member, getFieldLength(bean, member)));
	}

	/**
	 * Describes a member's padding for display: a length of 1 gives the fill alone, otherwise pad
	 * and fill joined by a colon, so pad left with fill 0 gives left:0. A single-space fill is
	 * shown as space.
	 */
	public String getFieldDefaultAndPad(E bean, String member)
	{
		String ret = "";
		try
		{
			Field field = bean.getClass().getDeclaredField(member);
			field.setAccessible(true);
			PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);
			String fill = attr.defaultFillValue().equals(" ") ? "space" : attr.defaultFillValue();
			int length = getFieldLength(bean, member);

			ret = length == 1 ? fill : attr.pad() + ":" + fill;

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException | PathwayMessageFormatException e)
		{
			e.printStackTrace();
		}

		String type = getPropertyType(bean, member);

		// Numeric and byte-array members are not padded by getProperty, so they report n/a
		// whatever the annotation says.
		if (type.equals("short") || type.equals("int") || type.equals("long") || type.equals("float") || type.equals("double") || type.startsWith("byte"))
		{
			ret = "n/a";
		}

		return ret;
	}

	/**
	 * Any type not listed, boxed numbers included, is reported as String, as is a missing field.
	 */
	public String getPropertyType(E bean, String member)
	{
		try
		{
			Field field = bean.getClass().getDeclaredField(member);
			field.setAccessible(true);

			if (field.getType() == String.class)
			{
				return "String";
			}
			else if (field.getType() == byte[].class)
			{
				return "byte[]";
			}
			else if (field.getType() == short.class)
			{
				return "short";
			}
			else if (field.getType() == int.class)
			{
				return "int";
			}
			else if (field.getType() == long.class)
			{
				return "long";
			}
			else if (field.getType() == float.class)
			{
				return "float";
			}
			else if (field.getType() == double.class)
			{
				return "double";
			}
			else
			{
				return "String";
			}
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		return "String";
	}

	/**
	 * Requires a PathwayMessageField annotation on the field.
	 */
	public String getFieldComment(E bean, String fldName) throws NoSuchFieldException, SecurityException
	{
		Field field = bean.getClass().getDeclaredField(fldName);

		field.setAccessible(true);
		PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);

		return attr.comment();
	}

	/**
	 * Returns the raw field value; a null value gives an empty string, or the fill text itself
	 * when the field is one byte long and the fill starts with 0x.
	 */
	public Object getFieldValue(E bean, String fldName)
	{
		Object ret = null;

		try
		{
			Field field = bean.getClass().getDeclaredField(fldName);
			field.setAccessible(true);
			PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);

			Object val = field.get(bean);

			// A field counts as dynamic when its depends value does not end in N/A or when it is
			// an attach field.
			boolean dynamic = !attr.depends().endsWith("N/A");
			dynamic = dynamic || attr.attach();
			if (val != null)
			{
				if (dynamic || field.getType() == byte[].class)
				{
					ret = (byte[]) val;
				}
				else
				{
					ret = val;
				}
			}
			else
			{
				ret = "";
				int length = getFieldLength(bean, fldName);
				String fill = attr.defaultFillValue();
				if (length == 1 && fill.startsWith("0x"))
				{
					ret = fill;
				}
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException
				| PathwayMessageFormatException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public String getFieldDepend(E bean, String fldName)
	{
		try
		{
			Field field = bean.getClass().getDeclaredField(fldName);

			field.setAccessible(true);
			PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);

			// A missing field yields n/a after the exception is printed.
			return attr.depends();
		} catch (NoSuchFieldException | SecurityException e)
		{
			e.printStackTrace();
		}
		return "n/a";
	}

	/**
	 * Encodes one field to bytes. Numbers use their fixed binary width, while strings and null
	 * values are padded with the fill to the given length.
	 */
	@SuppressWarnings("rawtypes")
	private byte[] getProperty(E bean, String token, int length) throws SecurityException, NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, PathwayMessageFormatException, ParseException
	{
		Field field = bean.getClass().getDeclaredField(token);
		field.setAccessible(true);
		PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);

		String fill = attr.defaultFillValue();

		byte[] ret = null;

		// A fill written as 0x and hex digits is turned into the single character with that code,
		// so it can be used as padding text.
		if (fill.startsWith("0x"))
		{
			byte[] fillHex = fill.getBytes();
			byte[] destHex = new byte[fillHex.length - 2];

			System.arraycopy(fillHex, 2, destHex, 0, destHex.length);
			fill = String.format("%c", HexUtils.hexToByte(new String(destHex)));
		}
		String fVal = null;

		boolean dynamic = !attr.depends().endsWith("N/A");
		dynamic = dynamic || attr.attach();

		Object val = field.get(bean);

		if (val != null)
		{
			if (dynamic || field.getType() == byte[].class)
			{
				// Byte values are copied into an array of the requested length, so a shorter
				// source is zero-padded; the source must not be longer than the length, or
				// arraycopy throws.
				ret = new byte[length];
				byte[] source = (byte[]) val;
				System.arraycopy(source, 0, ret, 0, source.length);
			}
			else
			{
				if (val instanceof Short)
				{
					// Numbers are written big-endian through Guava and the annotation length is
					// not applied: 2 bytes for short, 4 for int, 8 for long.
					ret = Shorts.toByteArray((Short) val);
				}
				else if (val instanceof Integer)
				{
					ret = Ints.toByteArray((Integer) val);
				}
				else if (val instanceof Long)
				{
					ret = Longs.toByteArray((Long) val);
				}
				else if (val instanceof Double)
				{
					ret = NumberUtils.double2ByteArray((Double) val);
				}
				else if (val instanceof Float)
				{
					ret = NumberUtils.float2ByteArray((Float) val);
				}
				else
				{
					// A value longer than the length is not cut by the pad call; only
					// convertToPlainMessage and getUniqueKey trim it later. A value 7 with length
					// 3 and fill 0, padded left, gives 007.
					fVal = String.valueOf(val);

					if (attr.pad().endsWith("left"))
					{
						// 데이타 null 이면 defaultValue 처리
						ret = StringUtils.leftPad(fVal == null ? fill : fVal, length, fill).getBytes();
					}
					else if (attr.pad().endsWith("right"))
					{
						// 데이타 null 이면 defaultValue 처리
						ret = StringUtils.rightPad(fVal == null ? fill : fVal, length, fill).getBytes();
					}
					else
					{
						throw new PathwayMessageFormatException("PAD 속성 오류 : " + bean.getClass() + ": " + field.getName() + "  " + attr.pad());
					}
				}
			}
		}
		else
		{
			// fVal is always null here, so a null field encodes as the fill repeated to the
			// length; a length of 4 with a space fill gives four spaces.
			if (attr.pad().endsWith("left"))
			{
				// 데이타 null 이면 defaultValue 처리
				ret = StringUtils.leftPad(fVal == null ? fill : fVal, length, fill).getBytes();
			}
			else if (attr.pad().endsWith("right"))
			{
				// 데이타 null 이면 defaultValue 처리
				ret = StringUtils.rightPad(fVal == null ? fill : fVal, length, fill).getBytes();
			}
			else
			{
				// A pad value ending in neither left nor right cannot be encoded.
				throw new PathwayMessageFormatException("PAD 속성 오류 : " + bean.getClass() + ": " + field.getName() + "  " + attr.pad());
			}
		}

		return ret;
	}

	// converts raw bytes into the field's declared type and stores it on the bean
	private void setProperty(E bean, String member, byte[] value) throws SecurityException, NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, PathwayMessageFormatException
	{
		Field field = bean.getClass().getDeclaredField(member);
		field.setAccessible(true);
		Class objClass = field.getType();

		// Guava reads the first 2, 4 or 8 bytes big-endian, the inverse of the encoding in
		// getProperty.
		if (short.class.equals(objClass))
		{
			field.set(bean, Shorts.fromByteArray(value));
		}
		else if (int.class.equals(objClass))
		{
			field.set(bean, Ints.fromByteArray(value));
		}
		else if (long.class.equals(objClass))
		{
			field.set(bean, Longs.fromByteArray(value));
		}
		else if (float.class.equals(objClass))
		{
			// ByteBuffer reads big-endian by default, matching the byte order used for the other
			// numbers.
			field.set(bean, ByteBuffer.wrap(value).getFloat());
		}
		else if (double.class.equals(objClass))
		{
			field.set(bean, ByteBuffer.wrap(value).getDouble());
		}
		else if (String.class.equals(objClass))
		{
			// String fields use the platform default charset and keep any padding bytes.
			field.set(bean, new String(value));
		} else if (byte[].class.equals(objClass) )
		{
			// Field types not listed are left unchanged without an error.
			field.set(bean, value);
		}
		
		
		
	}

	/**
	 * Resolves how many bytes a member takes: -1 for an unannotated field, the depends value for a
	 * dynamic byte array, the current or announced size for an attach array, a fixed width for
	 * primitives, and the annotated length for everything else.
	 */
	protected int getFieldLength(E bean, String token) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, PathwayMessageFormatException
	{
		Field field = bean.getClass().getDeclaredField(token);
		PathwayMessageField attr = field.getAnnotation(PathwayMessageField.class);
		if (attr == null) return -1;
		
		boolean dynamic = !attr.depends().endsWith("N/A");
		// Only byte arrays may have a depends length; any other type gives E1008.
		if (dynamic && field.getType() != byte[].class)
			throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage("E1008") + bean.getClass() + ": " + token + " Field");
		
		else if (dynamic && field.getType() == byte[].class)
		{
			try
			{
				// Any failure while reading the depends value becomes an E1009 error that names
				// the depends field.
				return this.getLengthOnDepends(bean, attr);
			} catch (Exception e)
			{
				throw new PathwayMessageFormatException(ErrorMessage.getErrorMessage("E1009") + bean.getClass() + ": " + attr.depends() + " Field");
			}
		}
		else if (attr.attach() && field.getType() == byte[].class)
		{
			field.setAccessible(true);
			byte[] bytes = (byte[]) field.get(bean);
			if (bytes == null)
			{
				// A bean without a public getNextDynamicFieldSize method throws
				// NoSuchMethodException to the caller, while a failure inside the call gives -1.
				Method method = bean.getClass().getMethod("getNextDynamicFieldSize");
				try
				{
					return (Integer) method.invoke(bean);
				} catch (Exception e)
				{
					return -1;
				}
			}
			else
				return bytes.length;
		}

		String fieldTypeName = field.getType().getName();
		// The primitive type wins over the annotation, so an int field is 4 bytes even if its
		// annotated length is 10; a String field uses the annotated length.
		return fieldTypeName.equals("short") ? 2
				: fieldTypeName.equals("int") ? 4
						: fieldTypeName.equals("long") ? 8
								: fieldTypeName.equals("float") ? 4
										: fieldTypeName.equals("double") ? 8 : attr.length();
	}

	/**
	 * Resolves the length of a dynamic field from its depends field, or from a
	 * no-argument method of the same name when no such annotated field exists.
	 * Only int lengths are supported.
	 * @param bean
	 * @param attr
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	private int getLengthOnDepends(E bean, PathwayMessageField attr) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException
	{
		String dependsName = attr.depends();

		try
		{
			Field dependsField = bean.getClass().getDeclaredField(attr.depends());
			dependsField.setAccessible(true);
			PathwayMessageField dependsV = dependsField.getAnnotation(PathwayMessageField.class);
			if (dependsV != null)
			{
				// The depends field must hold an Integer, or the cast fails and the caller reports
				// E1009.
				return (Integer) dependsField.get(bean);
			}
		} catch (NoSuchFieldException e)
		{
			// When no such field exists, or it lacks the annotation, the lookup falls through to a
			// public method with the same name.
			e.printStackTrace();
		}

		Method method = bean.getClass().getMethod(dependsName);
		return (Integer) method.invoke(bean);
	}
	
	/**
	 * Mutable offset shared across recursive calls, so nested messages add their sizes to the same
	 * running position.
	 */
	class ResultSet
	{
		int position = 0;
	}
	
	/**
	 * Returns the byte offset of findMember by summing the lengths of the members before it; with
	 * fields a of 2 bytes, b of 4 bytes and then c, the offset of c is 6. A name that is never
	 * found gives the total size.
	 */
	public int getByteBufferPosition(E bean, String findMember)
	{
		int length;
		String member = "";
		
		ResultSet resultSet = new ResultSet();
		
		try
		{
			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);
				
				if ( member.equals(findMember)) {
					return resultSet.position;
				}
				
				length = getFieldLength(bean, member);
				if (length == -1)
				{
					Field field = bean.getClass().getDeclaredField(member);
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						// The nested walk adds its own sizes to resultSet, and stops here once it
						// finds the member inside.
						if ( embbeded.getByteBufferPositionEmbedded(findMember, resultSet) )
							break;
					}
				}
				else
				{
					resultSet.position += length;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return resultSet.position;
	}
	
	/**
	 * Adds this message's member lengths to resultSet until findMember is reached, returning true
	 * if it was found here or deeper, and false after a full walk.
	 */
	public boolean getByteBufferPositionEmbedded(E bean, String findMember, ResultSet resultSet)
	{
		int length;
		String member = "";
		try
		{
			matcher.reset();
			while (matcher.find())
			{
				member = matcher.group(1);

				if ( member.equals(findMember)) {
					return true;
				}
				
				length = getFieldLength(bean, member);
				if (length == -1)
				{
					Field field = bean.getClass().getDeclaredField(member);
					TopMessage embbeded = getEmbbededMessage(bean, field, member);
					if (embbeded != null)
					{
						// found inside a nested message: report it to the caller
						if ( embbeded.getByteBufferPositionEmbedded(findMember, resultSet) )
							return true;
					}
				}
				else
				{
					resultSet.position += length;
				}
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;

	}
	
	/**
	 * Java field names cannot be N/A, so no declared member matches it and the walk runs to the
	 * end, returning the summed size of all members.
	 */
	public int getMessageSize(E bean) throws Exception {
		
		return this.getByteBufferPosition(bean, "N/A");
	}
}
