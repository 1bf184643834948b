/*
 * Writes outgoing messages to the session and blocks until each write has finished.
 */
package com.fenriria.decoder;

import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Pathway Encoder 입니다.
 */
public class PathwayEncoder implements ProtocolEncoder { 

    public PathwayEncoder() {

    }
      

    @Override
    public void dispose(IoSession session) throws Exception { 
    }
    
    /**
     * 인코딩합니다.
     */
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
    	
    	System.out.println("===============================================");
        IoBuffer buffer;
        // A PathwayMessage is sent as its PMO's buffer; any other message must already be an
        // IoBuffer, or the cast throws ClassCastException.
        if (message instanceof PathwayMessage) {
            buffer = ((PathwayMessage) message).getPMO().toIoBuffer();
        }
        else
            buffer = (IoBuffer) message;
        
        out.write(buffer);
        
        WriteFuture future = out.flush();
        // The calling thread spins, yielding, until the flush future is done, whether the write
        // succeeded or failed; the outcome is not checked.
        while(!future.isDone()) {
            // 송신이 끝나거나 실패할 때까지 대기
            Thread.yield();
        }
        CoreLog.debug(String.format("%s at %s(hashCode->%d, lineNumber->%d)", "인코더 및 송신완료", this.getClass().getName(), this.hashCode(), new Throwable().getStackTrace()[0].getLineNumber()));
    }  
}
