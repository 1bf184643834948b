/*
 * Supplies each session with its own decoder and encoder, created on first request and cached in
 * the session attributes "_DECODER_" and "_ENCODER_". The decoder is a DemuxingProtocolDecoder
 * holding one MasterDecoder built from this factory's group code, process code and service
 * directory, so the state MasterDecoder keeps between reads stays per session.
 */
package com.fenriria.decoder;

import com.fenriria.pathlog.CoreLog;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.demux.DemuxingProtocolDecoder;

/**
 * Pathway Codec Factory Class 입니다.
 *
 */
public class PathwayCodecFactory implements ProtocolCodecFactory {

    String pcode;
    String serviceDir;
    String pmoClassName;
    boolean service;
    private String gcode;

    public PathwayCodecFactory(String pcode, String serviceDir, String pmoClassName, boolean service) {
        super();
        this.pcode = pcode;
        this.serviceDir = serviceDir;
        this.pmoClassName = pmoClassName;
        this.service = service;
    }

    /**
     * Only this constructor sets gcode, which getDecoder passes to MasterDecoder as its group
     * code.
     */
    public PathwayCodecFactory(String gcode, String pcode, String serviceDir,
            String pmoClassName, boolean service) {
        super();
        this.gcode = gcode;
        this.pcode = pcode;
        this.serviceDir = serviceDir;
        this.pmoClassName = pmoClassName;
        this.service = service;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {

        // The unlocked read serves the common case; the second read under the session lock keeps
        // two threads from each building and storing a decoder for the same session.
        DemuxingProtocolDecoder decoder = (DemuxingProtocolDecoder) session
                .getAttribute("_DECODER_");

        if (decoder != null)
            return decoder;

        synchronized (session) {
            decoder = (DemuxingProtocolDecoder) session.getAttribute("_DECODER_");

            if (decoder == null) {
                decoder = new DemuxingProtocolDecoder();

                // MsgType 별 PMO Decoder를 묶은 MasterDecoder를 등록
                decoder.addMessageDecoder(new MasterDecoder(this.gcode, this.pcode,
                        this.serviceDir));
                session.setAttribute("_DECODER_", decoder);
            }
        }
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        CoreLog.fatal(String.format("%s at %s(hashCode->%d, lineNumber->%d)", "getEncoder",
                this.getClass().getName(), this.hashCode(), new Throwable()
                        .getStackTrace()[0].getLineNumber()));
        // Uses the same check, lock and check-again caching as getDecoder, with a PathwayEncoder.
        ProtocolEncoder encoder = (ProtocolEncoder) session.getAttribute("_ENCODER_");

        if (encoder != null)
            return encoder;

        synchronized (session) {
            encoder = (ProtocolEncoder) session.getAttribute("_ENCODER_");

            if (encoder == null) {
                encoder = new PathwayEncoder();
                session.setAttribute("_ENCODER_", encoder);
            }

        }
        return encoder;
    }
}
