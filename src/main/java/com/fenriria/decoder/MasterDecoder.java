/*
 * Splits one session's byte stream into messages by trying an ObjectDecoder first and, when its
 * prefix does not match, searching a chain of PMODecoders, one per registered message type, for
 * the first that accepts the bytes or needs more of them. Bytes of an incomplete message are kept
 * in prevBytes between calls and put in front of the next buffer, so one instance must serve one
 * session, as PathwayCodecFactory arranges.
 */
package com.fenriria.decoder;

import com.fenriria.booster.Pathway;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.process.TcpServer;
import com.fenriria.sdk.utils.Constants;

import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * 디코딩 Master Class 입니다.
 *
 */
public class MasterDecoder extends MessageDecoderAdapter 
{
	private BaseDecoder objectDecoder;
	private boolean client = false;
	
	/*
	 * 등록된 메시지 타입마다 PMODecoder를 만들어 ObjectDecoder 뒤에 차례로 연결한다.
	 * 
	 * gcd : 그룹코드, pcd : 프로세스코드
	 */
	public MasterDecoder( String gcd, String pcd, String serviceDir)
	{
		List<Class<?>> msgTypes = Pathway.getSPI().getIndexPSO().getMessageTypeList();

		// gcd must be non-null; the group "connector" marks the client side and also becomes the
		// ObjectDecoder's name.
		client = gcd.equals("connector");
		objectDecoder = new ObjectDecoder(client ? gcd : "ObjectDecoder", client);
		
		BaseDecoder lastDecoder = objectDecoder;
		BaseDecoder pmoDecoder = null;
		for(Class<?> clazz : msgTypes)
		{		
			// A message type class that cannot be instantiated is skipped, and the chain links
			// past it.
			try {
				pmoDecoder = new PMODecoder( gcd, pcd, serviceDir, (Acceptable) clazz.newInstance(), client );
				lastDecoder.setNextDecoder( pmoDecoder );
				lastDecoder = pmoDecoder;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	public MasterDecoder( TcpServer process )
	{
		this (process.getAttr().getGcode(), process.getAttr().getCode(), process.getAnchor().getServiceDir() );
	}

	@Override
	public MessageDecoderResult decodable(IoSession session, IoBuffer in)
	{
		return MessageDecoderResult.OK;
	}
	
	private BaseDecoder findPmoDecoder( IoSession session, IoBuffer in )
	{
		BaseDecoder decoder = objectDecoder.getNextDecoder();
		// When every PMODecoder answers NOT_OK, the walk runs off the last link and null is
		// returned.
		while( decoder instanceof PMODecoder )
		{
			MessageDecoderResult ret = decoder.decodable(session, in);
	    	if ( ret == MessageDecoderResult.NEED_DATA ) decoder.setNeedData();
			if ( ret == MessageDecoderResult.NEED_DATA || ret == MessageDecoderResult.OK )
				break;
			
			decoder = decoder.nextDecoder;
		}
		return decoder;
	}
	
	private BaseDecoder getObjectDecoder()
	{
		return objectDecoder;
	}
	
	byte prevBytes[] =  null;
	@Override
	public MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
			throws Exception 
	{
		CoreLog.debug( String.format("디코더 시작 (hashCode->%d, thread name->%s, thread id->%d, lineNumber->%d)", hashCode(), Thread.currentThread().getName() ,Thread.currentThread().getId(), new Throwable().getStackTrace()[0].getLineNumber() ));

    	if ( prevBytes != null ) {
    		in = joinPrev(in);
    		prevBytes = null;
    	}
    	MessageDecoderResult ret = MessageDecoderResult.OK;
		while( in.hasRemaining() )
		{
	    	ret = getObjectDecoder().decodeMessage(session, in, out);
	    	// The PMODecoder found is used even when it only reported NEED_DATA; its decode then
	    	// answers NEED_DATA and the loop stops. Both NOT_OK paths of PMODecoder.decode leave
	    	// the buffer empty, so the loop ends.
	    	if ( ret == MessageDecoderResult.NOT_OK ) {
	        	BaseDecoder pmoDecoder = findPmoDecoder( session, in );
				if ( pmoDecoder == null && ret == MessageDecoderResult.NOT_OK ) {
					CoreLog.debug(" There is no decodable pmo, check services directory ");
					break;
				}
				CoreLog.debug("find : " + pmoDecoder.name + ", " + pmoDecoder.getClass().getCanonicalName());
	    		ret = pmoDecoder.decode(session, in, out);
	    		if ( ret == MessageDecoderResult.NEED_DATA )
	    			break;
	    	} else if ( ret == MessageDecoderResult.NEED_DATA ) {
	    		break;
	    	}
		}
    	// Leftover bytes of an incomplete message are saved; otherwise the trace number is cleared
    	// so the next message reads its own.
    	if ( ret == MessageDecoderResult.NEED_DATA && in.hasRemaining() ) {
    		prevBytes = new byte[in.remaining()];
    		in.get(prevBytes);
    	} else
    		session.setAttribute("TraceNumber", null);
		
    	CoreLog.debug(String.format("디코더 종료(hashCode->%d, lineNumber->%d)", hashCode(), new Throwable().getStackTrace()[0].getLineNumber()));
    	return ret;
	}
    private IoBuffer joinPrev(IoBuffer in) {
		// Each incoming buffer is taken to begin with its own trace number, so those
		// TRACE_NUMBER_LEN bytes are skipped and the rest is appended after the saved bytes: 30
		// saved and 50 incoming bytes give 30 + 50 − TRACE_NUMBER_LEN bytes, and flip limits the
		// buffer to them.
		IoBuffer join = IoBuffer.allocate(prevBytes.length+in.remaining());
		
		byte currTraceNo[] = new byte[Constants.TRACE_NUMBER_LEN];
		in.get(currTraceNo);

		byte currBytes[] = new byte[in.remaining()];
		in.get(currBytes);
		
		join.put(prevBytes);
		join.put(currBytes);
		join.flip();
		
		return join;
	}
	
}
