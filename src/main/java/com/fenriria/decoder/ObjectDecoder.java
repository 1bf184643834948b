/*
 * Decodes Java-serialized objects framed as a trace number, the seven-byte prefix "Pathmon", a
 * four-byte length and the serialized bytes, and passes each on as a PathwayMessage carrying the
 * session's trace number and id. decodable consumes the trace number and prefix, and decode reads
 * the length and the object; on a short buffer each one rewinds, so the frame is tried again when
 * more bytes arrive.
 */
package com.fenriria.decoder;

import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.pathlog.CoreLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.BufferDataException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * Object 타입의 디코딩 Class 입니다.
 */
public class ObjectDecoder extends BaseDecoder {

    /**
     * Upper bound (1 MiB) for the declared object length; a larger or negative length aborts
     * decoding with BufferDataException.
     */
    private final int maxObjectSize = 1024 * 1024;
    private final byte objectPreFix[] = { 'P', 'a', 't', 'h', 'm', 'o', 'n', };
    private byte preFix[] = new byte[objectPreFix.length];
    private boolean client = false;

    private static final Pattern ACCEPTED_CLASS_NAME = Pattern.compile("(java\\.(lang|util|math)|com\\.(fenriria|pwy)(\\.\\w+)*)\\.[\\w$]+");

    /**
     * Resolves only the classes of the objects the programs send one another (java.lang,
     * java.util, java.math, com.fenriria and com.pwy); a received object of any other class fails
     * to decode, as one of an unknown class does. The refusal is a SecurityException, as the
     * buffer's reader would resolve a class that is not found here elsewhere.
     */
    private final ClassLoader acceptedClasses = new ClassLoader(Thread.currentThread().getContextClassLoader()) {
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!ACCEPTED_CLASS_NAME.matcher(name).matches())
                throw new SecurityException(name + " is not accepted");
            return super.loadClass(name, resolve);
        }
    };

    public ObjectDecoder(String name, boolean client) {
        this.name = name;
        this.client = client;
    }

    @Override
    protected MessageDecoderResult decodable(IoSession session, IoBuffer in) {
        in.mark();
        MessageDecoderResult ret = extractTraceNumber(session, in);

        // If the buffer is too short for the prefix, it returns to before the trace number and the
        // stored trace number is cleared, so both are read again next time.
        if (ret == MessageDecoderResult.OK && in.remaining() < objectPreFix.length) {
            ret = MessageDecoderResult.NEED_DATA;
            session.setAttribute("TraceNumber", null);
            in.reset();
        } else if (ret == MessageDecoderResult.OK) {
            in.get(preFix);
            ret = Arrays.equals(preFix, objectPreFix) ? MessageDecoderResult.OK : MessageDecoderResult.NOT_OK;
        }
        // On a mismatch only the prefix bytes are given back, so the PMODecoders see the buffer
        // from just after the trace number.
        if (ret == MessageDecoderResult.NOT_OK)
            in.position(in.position() - objectPreFix.length);

        return ret;
    }

    @Override
    protected MessageDecoderResult confirmNeedData(byte[] inbyte) {
        return MessageDecoderResult.OK;
    }

    @Override
    MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
            throws Exception {

        // Waiting for more data, the buffer goes back to the prefix while the session keeps the
        // trace number, as PMODecoder leaves it.
        if (in.remaining() < 4) {
            in.position(in.position() - objectPreFix.length);
            return MessageDecoderResult.NEED_DATA;
        }

        int objSize = in.getInt();
        if (objSize < 0 || objSize > maxObjectSize)
            throw new BufferDataException("object size " + objSize + " is out of 0.." + maxObjectSize);
        // With a declared length of 100 and only 60 bytes left, the position moves back 4 + 7
        // bytes to the prefix and NEED_DATA is returned.
        if (in.remaining() < objSize) {
            in.position(in.position() - 4 - objectPreFix.length);
            return MessageDecoderResult.NEED_DATA;
        }

        byte msg[] = new byte[objSize];
        in.get(msg);

        // IoBuffer.getObject reads a four-byte length before the serialized bytes, so the frame is
        // rebuilt with its length; 100 object bytes give a 104-byte buffer.
        IoBuffer remakeIoBuffer = IoBuffer.allocate(4 + msg.length);
        remakeIoBuffer.putInt(objSize);
        remakeIoBuffer.put(msg);
        remakeIoBuffer.flip();

        try {
            Object received = remakeIoBuffer.duplicate().getObject(acceptedClasses);

            PathwayMessage pathwayMessage = new PathwayMessage(received);
            pathwayMessage.setTraceNumber((String) session.getAttribute("TraceNumber"));
            pathwayMessage.setSessionID(session.getId());
            session.setAttribute("Decoding...", -1);
            out.write(pathwayMessage);
        } catch (ClassNotFoundException | SecurityException e) {
            e.getMessage();
            CoreLog.fatal(e.getMessage());
        }
        return MessageDecoderResult.OK;
    }

    /**
     * Reads one serialized object from the array with a plain ObjectInputStream and closes both
     * streams even when reading fails.
     */
    public Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        Object obj = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            obj = ois.readObject();
        } finally {
            if (bis != null)
                bis.close();
            if (ois != null)
                ois.close();
        }
        return obj;
    }

    public boolean isClient() {
        return client;
    }
}
