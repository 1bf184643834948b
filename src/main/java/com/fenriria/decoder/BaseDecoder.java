/*
 * Base for the chained decoders that MasterDecoder drives: each decoder links to the next one, and
 * decodeMessage first asks the subclass whether the buffer holds its kind of message and only then
 * decodes it. Subclasses supply the acceptance test, a byte-array check that a preceding decoder
 * calls, and the decoding itself, while extractTraceNumber is shared so each message's trace
 * number lands in the session attribute "TraceNumber".
 */
package com.fenriria.decoder;

import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.utils.Constants;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * 디코딩 처리 베이스 Class 입니다.
 */
public abstract class BaseDecoder {

    protected String name;
    protected int decoderType;
    protected BaseDecoder nextDecoder;
    public static int OBJECT = 1;
    public static int PMO = 2;
    public static int XML = 3;

    public void setNextDecoder(BaseDecoder nextDecoder) {
        this.nextDecoder = nextDecoder;
    }

    public BaseDecoder getNextDecoder() {
        return nextDecoder;
    }

    /**
     * 디코딩 메시지 처리 ---> 디코딩 가능여부 ---> 디코딩 처리
     * 
     * @param session
     * @param in
     * @param out
     * @return
     * @throws Exception
     */
    public MessageDecoderResult decodeMessage(IoSession session,
            IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // name is set by each subclass constructor and must be non-null here.
        if (name.contains("connector")) {
            System.out.println("name");
        }
        MessageDecoderResult ret = decodable(session, in);
        if (ret == MessageDecoderResult.OK)
            return decode(session, in, out);
        else
            return ret;
    }

    MessageDecoderResult needData = MessageDecoderResult.OK;

    /**
     * MasterDecoder.findPmoDecoder calls this when a decoder's decodable answers NEED_DATA.
     */
    public void setNeedData() {
        needData = MessageDecoderResult.NEED_DATA;
    }

    private String traceNumber;

    /**
     * Trace Number를 가져가서 String형태로 만듭니다.
     * 
     * @param session
     * @param in
     * @return
     */
    protected MessageDecoderResult extractTraceNumber(IoSession session, IoBuffer in) {
        byte traceNo[] = null;
        MessageDecoderResult ret = MessageDecoderResult.OK;
        CoreLog.debug("extractTraceNumber start  ");
        // With fewer than TRACE_NUMBER_LEN bytes, NEED_DATA is returned before any byte is read.
        // If the session already holds a trace number, no bytes are read and the stored one is
        // reused, so a message split across reads keeps the number taken from its first part.
        if (in.remaining() < Constants.TRACE_NUMBER_LEN)
            return MessageDecoderResult.NEED_DATA;
        else if ((session.getAttribute("TraceNumber")) == null) {
            traceNo = new byte[Constants.TRACE_NUMBER_LEN];
            in.get(traceNo);
        } else
            traceNo = ((String) session.getAttribute("TraceNumber")).getBytes();

        traceNumber = new String(traceNo);
        session.setAttribute("TraceNumber", traceNumber);
        CoreLog.debug("extractTraceNumber end  " + traceNumber);
        return ret;
    }

    protected abstract MessageDecoderResult decodable(IoSession session, IoBuffer in);

    /**
     * 디코딩 필요 여부를 확인합니다.(길이 확인, PMO 정보 비교)
     * 
     * @param inbyte
     * @return
     */
    protected abstract MessageDecoderResult confirmNeedData(byte inbyte[]);

    abstract MessageDecoderResult decode(IoSession session, IoBuffer in,
            ProtocolDecoderOutput out) throws Exception;
}
