/*
 * Recognizes and builds one registered message type: createPMO fills the pmo instance from all
 * remaining bytes, and its acceptable() answer decides whether the bytes belong to this type.
 * decodable only tests and then restores the position, while decode builds the PathwayMessage,
 * either from pmo itself or, for a header message, from the PMO found in serviceDir under the
 * message number filled in during decodable, so decode relies on a decodable call just before it.
 */
package com.fenriria.decoder;

import com.fenriria.booster.Pathway;
import com.fenriria.core.pmo.HeaderTopMessage;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.core.pmo.TopMessage;
import com.fenriria.pathlog.CoreLog;
import com.fenriria.sdk.exception.DecoderNeedDataException;
import com.fenriria.sdk.exception.PathwayMessageFieldException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * PMO 타입의 디코딩 Class 입니다.
 */
public class PMODecoder extends BaseDecoder {

    private Acceptable pmo;
    private String serviceDir;
    private String gcd, pcd;
    private String msgNo;
    private int prevPos;
    private boolean client = false;

    public PMODecoder(String gcd, String pcd, String serviceDir, Acceptable pmo, boolean client) {
        this.gcd = gcd;
        this.pcd = pcd;
        this.serviceDir = serviceDir;
        this.pmo = pmo;
        this.name = String.format("pmo : %s:%s - %s", gcd, pcd, pmo.getClass().getName());
        this.client = client;
    }

    @Override
    protected MessageDecoderResult confirmNeedData(byte inbyte[]) {
        // The preceding decoder in the chain calls this; any exception from createPMO, including a
        // need-data one, yields NOT_OK.
        MessageDecoderResult ret = MessageDecoderResult.NOT_OK;
        try {
            ((TopMessage) pmo).createPMO(inbyte);
            ret = (pmo.acceptable()) ? MessageDecoderResult.OK : MessageDecoderResult.NOT_OK;
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    protected MessageDecoderResult decodable(IoSession session, IoBuffer in) {
        in.mark();
        MessageDecoderResult ret = MessageDecoderResult.OK;
        // Every remaining byte is offered, so a message of this type is taken to fill the rest of
        // the buffer.
        byte inbyte[] = new byte[in.remaining()];
        in.get(inbyte);
        try {
            ((TopMessage) pmo).createPMO(inbyte);
            ret = (pmo.acceptable()) ? MessageDecoderResult.OK : MessageDecoderResult.NOT_OK;
        } catch (PathwayMessageFieldException fieldException) {
            // Not this message type: MasterDecoder.findPmoDecoder asks the next decoder.
            ret = MessageDecoderResult.NOT_OK;
        } catch (DecoderNeedDataException needDataException) {
            // When a next decoder exists, the result ends as NOT_OK whether or not it accepts
            // these bytes (its OK is turned into NOT_OK), so the search moves on; only the last
            // decoder in the chain returns NEED_DATA.
            ret = MessageDecoderResult.NEED_DATA;
            if (getNextDecoder() != null)
                ret = getNextDecoder().confirmNeedData(inbyte);

            if (ret == MessageDecoderResult.OK)
                ret = MessageDecoderResult.NOT_OK;
        }
        in.reset();
        return ret;
    }

    @Override
    MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {

        PathwayMessage pathwayMessage = null;
        in.mark();
        try {
            if (pmo instanceof HeaderTopMessage) {
                msgNo = ((HeaderTopMessage) pmo).getMsgNo();
                TopMessage includeHeaderPMO = (TopMessage) Pathway.getSPI().getIndexPSO()
                        .getPMO(this.serviceDir, msgNo);

                if (includeHeaderPMO == null) {
                    CoreLog.error("No availabile jars in " + this.serviceDir
                            + ", forgot upload ?, msgno = [" + msgNo + "]");
                    // No message can be built: its bytes are skipped, as when a field fails below.
                    in.position(in.limit());
                    return MessageDecoderResult.NOT_OK;
                } else {
                    // Only the header path sets the trace number and message number on the built
                    // message.
                    pathwayMessage = createInnerMessage(in, includeHeaderPMO, session.getId());
                    pathwayMessage.setTraceNumber((String) session.getAttribute("TraceNumber"));
                    pathwayMessage.setMsgNo(this.msgNo);
                }
            } else {
                pathwayMessage = createInnerMessage(in, (TopMessage) pmo, session.getId());
            }
        } catch (PathwayMessageFieldException fieldException) {
            CoreLog.fatal(msgNo + " : pmo field creation failed");
            return MessageDecoderResult.NOT_OK;
        } catch (DecoderNeedDataException needDataException) {
            // Incomplete bytes are given back so MasterDecoder can save them for the next read.
            in.reset();
            return MessageDecoderResult.NEED_DATA;
        }
        out.write(pathwayMessage);
        return MessageDecoderResult.OK;
    }

    private PathwayMessage createInnerMessage(IoBuffer in, TopMessage newPmo, long id)
            throws PathwayMessageFieldException, DecoderNeedDataException {
        PathwayMessage innerMessage = null;
        in.mark();
        // Every remaining byte is read before createPMO runs, so the buffer is empty afterward
        // even when a field fails.
        byte inbyte[] = new byte[in.remaining()];
        in.get(inbyte);
        newPmo.createPMO(inbyte);
        // The filled PMO becomes the message payload, tagged with this decoder's group and process
        // codes and the session id.
        innerMessage = new PathwayMessage(newPmo);
        innerMessage.setGcd(gcd);
        innerMessage.setPcd(pcd);
        innerMessage.setSessionID(id);
        return innerMessage;
    }

    public boolean isClient() {
        return client;
    }

}
