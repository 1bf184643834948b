/*
 * Rebuilds one complete XML element from the bytes of a MINA buffer and passes it on as a String.
 * decodable checks that the first parse event is a start tag. decode parses the buffer again, and
 * readElement walks that first element's events, writing tags, attributes (through
 * readAttributes), text and comments into a StringBuffer. Both methods share one StAX factory with
 * DTD and external entity support turned off.
 */
package com.fenriria.decoder;

import com.fenriria.sdk.utils.StringUtil;
import com.fenriria.sdk.utils.SystemUtils;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * <title>xml消息解码器</title>
 * <desc>解析以xml串中的某一个元素完成为一个完成的报文
 * </desc>
 *
 */


public class XmlDecoder extends MessageDecoderAdapter {

    /**
     * Shared by decodable and decode; the initializer below configures it during construction,
     * before either method can run.
     */
    private final XMLInputFactory factory = XMLInputFactory.newFactory();

    {
        // 不解析DTD和外部实体
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }


    /**
     * Looks only at the first event after the document start. "<msg>..." gives OK, while input
     * that opens with a comment, whitespace or a processing instruction gives NOT_OK. A parse
     * error is printed and also gives NOT_OK.
     */
    public MessageDecoderResult decodable(final IoSession session, final IoBuffer in) {
        // 确定是否能够解码
        try {
            XMLStreamReader xmlReader = factory.createXMLStreamReader(in.asInputStream());
            xmlReader.next();
            if (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
                // 以元素开始，那么这里假定它可以解码了！
                return MessageDecoderResult.OK;
            } else {
                return MessageDecoderResult.NOT_OK;
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
        return MessageDecoderResult.NOT_OK;
    }


    /**
     * Steps past the document start so readElement begins on the first event. An
     * XMLStreamException from the reader propagates out. Example: "<a>hi</a>" writes "<a>hi</a>"
     * to out and returns OK.
     */
    public MessageDecoderResult decode(final IoSession session, final IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        in.position();
        boolean done = false;
        StringBuffer buf = new StringBuffer();
        XMLStreamReader xmlReader = factory.createXMLStreamReader(in.asInputStream());
        xmlReader.next();
        done = readElement(xmlReader, buf);

        if (done) {
            out.write(buf.toString());
        }
        return done ? MessageDecoderResult.OK : MessageDecoderResult.NEED_DATA;
    }

    /**
     * Returns false with buf untouched unless the reader sits on a start tag. Only local names are
     * written, so namespace prefixes are dropped. The walk stops at the end tag whose name matches
     * the first element's, and leaves the reader one event past it.
     */
    public boolean readElement(XMLStreamReader xmlRdr,
                               StringBuffer buf)
            throws XMLStreamException {
        String elementName = null;
        boolean done = false;
        if (xmlRdr.hasNext() && xmlRdr.isStartElement()) {
            elementName = xmlRdr.getLocalName();
        }
        if (elementName == null) {
            return done;
        }
        while (xmlRdr.hasNext()) {
            if (xmlRdr.isStartElement()) {
                buf.append("<" + xmlRdr.getLocalName());
                buf.append(readAttributes(xmlRdr));
                buf.append(">");
            }
            // Non-white text has & escaped before <, so "a<b&c" becomes "a&lt;b&amp;c". A
            // whitespace-only run, such as an indent between tags, becomes one line terminator.
            if (xmlRdr.getEventType() == XMLStreamReader.CHARACTERS) {
                // 不是空白字符则原样保留，空白字符换成换行符
                String txt = xmlRdr.getText();
                boolean isWhite = txt == null || StringUtil.isWhitespace(txt);
                if (!isWhite) {
                    buf.append(txt.replace("&", "&amp;").replace("<", "&lt;"));
                } else {
                    buf.append(SystemUtils.LINE_TERM);
                }
            }else if (xmlRdr.getEventType() == XMLStreamReader.COMMENT) {
                buf.append("<!--").append(xmlRdr.getText()).append("-->");
            }
            if (xmlRdr.isEndElement()) {
                buf.append("</" + xmlRdr.getLocalName() + ">");
                done = true;
            }
            if (xmlRdr.isEndElement() && xmlRdr.getLocalName().equals(elementName)) {
                xmlRdr.next();
                break;
            }
            xmlRdr.next();
        }
        return done;
    }

    /**
     * Writes attributes with single quotes and local names. For example, id=1 and type=a give "
     * id='1' type='a'". Values are escaped for the single quotes.
     */
    public static String readAttributes(XMLStreamReader xmlRdr) {
        StringBuffer buf = new StringBuffer();
        int attrCnt = xmlRdr.getAttributeCount();
        for (int i=0; i<attrCnt; i++) {
            String name = xmlRdr.getAttributeLocalName(i);
            String value = xmlRdr.getAttributeValue(i);
            // & is replaced first so that the &lt; and &apos; added after it are not escaped
            // again: a<'b becomes a&lt;&apos;b.
            value = value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
            buf.append(new StringBuilder( " " ).append( name ).append( '=' ).append("'"+value+"'"));
        }
        return buf.toString();
    }

    /**
     * Test...
     *
     * @param args
     */
    public static void main(String[] args) throws Exception {

        InputStream xmlStream = new FileInputStream("c:\\pom.xml");
        byte[] targetArray = xmlStream.readAllBytes();
        xmlStream.close();
        IoBuffer in = IoBuffer.wrap(targetArray);
        XmlDecoder decoder = new XmlDecoder();
        String ret = decoder.decodable(null, in) == MessageDecoderResult.OK ? "ok" : "not ok";
        System.out.println(ret);
        // Rewinds the buffer to its first byte, because decodable has already read from the same
        // buffer.
        in.position(0);
        if (ret.equals("ok")) {
            // The rebuilt element is printed.
            decoder.decode(null, in, new ProtocolDecoderOutput() {
                public void write(Object message) {
                    System.out.println(message);
                }

                public void flush(NextFilter nextFilter, IoSession session) {
                }
            });
        }
    }

}
